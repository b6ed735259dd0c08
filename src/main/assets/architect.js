/* Stand-in for the engine's JavaScript API (architect.js), which ships with the native engine and is not part of this repository. */
var AR = AR || {
    /* sends a JSON object to the app's ArchitectJavaScriptInterfaceListeners */
    platform: {
        sendJSONObject: function (object) {
            document.location = "architectsdk://json?" + encodeURIComponent(JSON.stringify(object));
        }
    }
};
