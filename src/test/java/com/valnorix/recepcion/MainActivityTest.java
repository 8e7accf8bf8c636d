/*
 * Tests MainActivity's launch under Robolectric: the panel URL loaded through the activity's own
 * WebViewClient, the version toast, keep-screen-on, cookies and the user-agent suffix. It also
 * covers the notification permission request and the one-time battery exemption request eight
 * seconds after launch. The remaining tests cover page-finished script injection with the redirect
 * from the panel root, and the URL allowlist in shouldOverrideUrlLoading. Each test gets its
 * activity through Host.launch.
 */
package com.valnorix.recepcion;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String PANEL = "https://restaurant-panel.example/panel/";
    private static final String RECEPTION = PANEL + "restaurante/recepcion.php";
    private static final String SUFFIX = " ValnoRixRecepcion/1.0";

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void launchLoadsThePanelThroughTheActivitysClient() {
        MainActivity activity = Host.launch().get();
        assertNotNull(activity.getBridge().getPlugin("AlarmBridge"));
        WebView wv = activity.getBridge().getWebView();
        assertEquals(PANEL, shadowOf(wv).getLastLoadedUrl());
        // The client's class is nested in MainActivity, so a client from anywhere else fails this
        // check.
        assertSame(MainActivity.class, shadowOf(wv).getWebViewClient().getClass().getEnclosingClass());
        assertEquals("ValnoRix Recepción v1.0 (build 1)", ShadowToast.getTextOfLatestToast());
        assertTrue((activity.getWindow().getAttributes().flags & FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(CookieManager.getInstance().acceptCookie());
        String ua = wv.getSettings().getUserAgentString();
        assertTrue(ua.endsWith(SUFFIX));
        // indexOf equal to lastIndexOf means the suffix occurs exactly once in the user agent.
        assertEquals(ua.indexOf(SUFFIX), ua.lastIndexOf(SUFFIX));
    }

    @Test
    public void notificationPermissionIsRequestedOnlyWhenNotGranted() {
        // On a first launch without the permission granted, POST_NOTIFICATIONS is requested.
        assertEquals(POST_NOTIFICATIONS,
            shadowOf(Host.launch().get()).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        // Once granted, a second launch requests nothing.
        assertNull(shadowOf(Host.launch().get()).getLastRequestedPermission());
    }

    @Test
    public void batteryExemptionIsAskedOnceEightSecondsAfterLaunch() {
        Intent asked = batteryRequestAfterLaunch();
        assertEquals("package:com.valnorix.recepcion", asked.getDataString());
        // The request is remembered under battery_asked in the "elpz" preferences, so the second
        // launch below opens nothing.
        assertTrue(app.getSharedPreferences("elpz", Context.MODE_PRIVATE).getBoolean("battery_asked", false));
        assertNull(batteryRequestAfterLaunch());
    }

    @Test
    public void batteryExemptionIsNotAskedWhenOptimisationsAreIgnored() {
        // Marking the app as already exempt must suppress the request.
        shadowOf(app.getSystemService(PowerManager.class))
            .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        assertNull(batteryRequestAfterLaunch());
    }

    private Intent batteryRequestAfterLaunch() {
        Host.launch();
        // Idling the main looper for eight seconds runs tasks the launch posted with a delay up to
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        // Walks the started activities in order and returns the first battery request, or null
        // once the queue is empty without one.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(i.getAction())) return i;
        }
        return null;
    }

    @Test
    public void finishedPagesGetTheScriptAndOnlyThePanelRootTheRedirect() throws Exception {
        // The client comes from a launched activity but is called against a recording page, so the
        // scripts it evaluates are captured instead of run.
        WebViewClient client = shadowOf(Host.webView(Host.launch())).getWebViewClient();
        List<String> evaluated = new ArrayList<>();
        WebView page = Host.recordingPage(evaluated);
        client.onPageFinished(page, RECEPTION);
        // A page other than the panel root gets only the page script.
        assertEquals(List.of(Host.interceptorJs()), evaluated);
        // The panel root counts with or without its trailing slash, and both get the script
        // followed by a redirect to the reception page.
        for (String root : new String[] {PANEL, "https://restaurant-panel.example/panel"}) {
            evaluated.clear();
            client.onPageFinished(page, root);
            assertEquals(2, evaluated.size());
            assertEquals(Host.interceptorJs(), evaluated.get(0));
            assertTrue(evaluated.get(1).contains("window.location.replace('" + RECEPTION + "')"));
        }
    }

    @Test
    public void navigationOutsideTheAllowlistStaysOutOfTheWebView() {
        WebView wv = Host.webView(Host.launch());
        WebViewClient client = shadowOf(wv).getWebViewClient();
        // Returning false lets the WebView load the panel root, the reception page with a query
        // and the login page.
        for (String url : new String[] {PANEL, RECEPTION + "?tab=2", "https://restaurant-panel.example/auth/login.php"}) {
            assertFalse(url, client.shouldOverrideUrlLoading(wv, request(url)));
        }
        // Returning true keeps other panel pages, plain http and other hosts out of the WebView.
        for (String url : new String[] {PANEL + "menu.php", "http://restaurant-panel.example/panel/", "https://other.example/"}) {
            assertTrue(url, client.shouldOverrideUrlLoading(wv, request(url)));
        }
    }

    private static WebResourceRequest request(String url) {
        // WebResourceRequest is an interface; the proxy answers getUrl and returns null for every
        // other method.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
            new Class<?>[] {WebResourceRequest.class},
            (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : null);
    }
}
