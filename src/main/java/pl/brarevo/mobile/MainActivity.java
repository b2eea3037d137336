/*
 * Starts the app by running Cordova's activity setup first and only then loading launchUrl into
 * the web view that setup created.
 */
package pl.brarevo.mobile;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The app's start: a plain Cordova activity that loads the launch URL from config.xml.
 */
public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
