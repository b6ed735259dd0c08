package com.evvivo.architect;

import android.content.Context;

/**
 * An object that is added to the web view as a JavaScript interface under getInterfaceName().
 */
abstract class ArchitectInterface {

    final Context context;

    ArchitectInterface(final Context context) {
        this.context = context;
    }

    abstract String getInterfaceName();
}
