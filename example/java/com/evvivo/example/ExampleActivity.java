package com.evvivo.example;

import android.app.Activity;
import android.os.Bundle;

import com.evvivo.architect.ArchitectJavaScriptInterfaceListener;
import com.evvivo.architect.ArchitectStartupConfiguration;
import com.evvivo.architect.ArchitectView;

import org.json.JSONObject;

import java.io.IOException;

/**
 * An Activity as an SDK user writes it: it shows an ArchitectView, loads a world from its assets,
 * listens to the world and forwards its lifecycle to the view.
 */
public class ExampleActivity extends Activity implements ArchitectView.ArchitectWorldLoadedListener,
        ArchitectView.ArchitectUrlListener, ArchitectJavaScriptInterfaceListener {

    private ArchitectView architectView;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        architectView = new ArchitectView(this);
        setContentView(architectView);
        architectView.onCreate(new ArchitectStartupConfiguration());

        architectView.registerWorldLoadedListener(this);
        architectView.registerUrlListener(this);
        architectView.addArchitectJavaScriptInterfaceListener(this);
        try {
            architectView.load("example-world/index.html");
        } catch (final IOException e) {
            System.out.println("The world could not be loaded: " + e.getMessage());
        }
        // cached until the world has loaded
        architectView.callJavascript("World.setGreeting('Hello from the app')");
    }

    @Override
    protected void onResume() {
        super.onResume();
        architectView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        architectView.onPause();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        architectView.onLowMemory();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        architectView.onDestroy();
    }

    @Override
    public void worldWasLoaded(final String url) {
        System.out.println("World loaded: " + url);
    }

    @Override
    public void worldLoadFailed(final int errorCode, final String description, final String failingUrl) {
        System.out.println("World failed to load (" + errorCode + "): " + description + " " + failingUrl);
    }

    @Override
    public void urlWasInvoked(final String url) {
        System.out.println("The world invoked " + url);
    }

    @Override
    public void onJSONObjectReceived(final JSONObject jsonObject) {
        System.out.println("The world sent " + jsonObject);
    }
}
