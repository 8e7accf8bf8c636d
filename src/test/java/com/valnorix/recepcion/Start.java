/*
 * Prints what a launch does instead of asserting: the URL loaded, the first line of each script
 * evaluated when that page finishes, and the toast. It also prints the started service's
 * foreground notification, the permission requested, and every activity opened once the main
 * looper has idled eight seconds.
 */
package com.valnorix.recepcion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (README): launches MainActivity in its Android host, Robolectric, and prints
 * what the app did. Not part of the test run; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> launched = Host.launch();
        WebView wv = Host.webView(launched);
        String url = shadowOf(wv).getLastLoadedUrl();
        System.out.println("loaded: " + url);

        List<String> evaluated = new ArrayList<>();
        // Robolectric's WebView loads no page, so onPageFinished is called by hand with the loaded
        // URL on a recording page to capture the scripts.
        shadowOf(wv).getWebViewClient().onPageFinished(Host.recordingPage(evaluated), url);
        for (String js : evaluated) {
            // Only a script's first line is printed, with an ellipsis marking scripts that run
            // over several lines.
            System.out.println("evaluated in the page: " + js.lines().findFirst().orElse("")
                + (js.contains("\n") ? " …" : ""));
        }
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());

        Intent started = shadowOf(app).getNextStartedService();
        // The service is built from the launch's intent and given a start command so that its
        // foreground notification exists.
        AlarmService service =
            Robolectric.buildService(AlarmService.class, started).create().startCommand(0, 1).get();
        Notification n = shadowOf(service).getLastForegroundNotification();
        System.out.println("service started: " + started.getComponent().getClassName() + ", notification: "
            + n.extras.getString(Notification.EXTRA_TITLE) + " / " + n.extras.getString(Notification.EXTRA_TEXT));
        System.out.println("permission requested: "
            + String.join(", ", shadowOf(launched.get()).getLastRequestedPermission().requestedPermissions));

        // Eight seconds of idle time lets the delayed battery request run before the started
        // activities are listed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println("screen opened: " + i.getAction() + " " + i.getDataString());
        }
    }
}
