package com.valnorix.recepcion;

import android.content.pm.PackageInfo;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** The host's part of a launch that Robolectric lacks (the device's WebView package), and test helpers. */
final class Host {
    private Host() {}

    static ActivityController<MainActivity> launch() {
        // This must be set before buildActivity, because the launch asks for the current WebView
        // package during setup.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static WebView webView(ActivityController<MainActivity> launched) {
        return launched.get().getBridge().getWebView();
    }

    /** A page view that records the scripts evaluated in it, for the client's callbacks. */
    static WebView recordingPage(List<String> evaluated) {
        return new WebView(RuntimeEnvironment.getApplication()) {
            @Override
            public void evaluateJavascript(String script, ValueCallback<String> callback) {
                evaluated.add(script);
            }
        };
    }

    /** MainActivity's private page script, as the WebView receives it. */
    static String interceptorJs() throws ReflectiveOperationException {
        Field f = MainActivity.class.getDeclaredField("INTERCEPTOR_JS");
        // INTERCEPTOR_JS is private, so it is read by reflection.
        f.setAccessible(true);
        return (String) f.get(null);
    }
}
