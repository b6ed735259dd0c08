package com.evvivo.architect;

import org.json.JSONObject;

/**
 * Receives the JSON objects that a world sends to the app.
 */
public interface ArchitectJavaScriptInterfaceListener {

    void onJSONObjectReceived(JSONObject jsonObject);
}
