package com.evvivo.architect;

/**
 * A text that the engine asks to draw into a bitmap. The engine fills the fields.
 */
class StyleOptionsFont {

    String text;

    /** text size in pixels */
    float size;

    /** ARGB colour */
    int color;

    boolean bold;

    boolean italic;
}
