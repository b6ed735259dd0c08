/* Stand-in for architect.js, the engine's JavaScript API, which ships with the native engine and is not part of this repository. */
var AR = AR || {};
