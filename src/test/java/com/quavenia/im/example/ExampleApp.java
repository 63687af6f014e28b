/*
 * Host Application that Robolectric creates for the tests. Its onCreate passes itself and the app
 * key to the SDK's init. A static block installs a host name verifier before the SDK can read the
 * HTTPS default.
 */
package com.quavenia.im.example;

import android.app.Application;

import com.quavenia.im.chat.manager.JXImManager;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.internal.tls.OkHostnameVerifier;

/**
 * The host app of the example and of the tests: it starts the SDK in onCreate, as an app does.
 * Its assets hold jx_config.xml, which points the SDK at the stand-ins on this machine.
 */
public class ExampleApp extends Application {

    /**
     * PlainClient splits this key on '#' and lowercases it into account names.
     */
    public static final String APP_KEY = "acme#chat";

    static {
        // What Android gives and the JVM lacks: a verifier that checks host names. The JDK's
        // default refuses every name, and the SDK reads the default once.
        HttpsURLConnection.setDefaultHostnameVerifier(OkHostnameVerifier.INSTANCE);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        JXImManager.getInstance().init(this, APP_KEY);
    }
}
