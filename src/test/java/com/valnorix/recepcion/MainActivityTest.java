package com.valnorix.recepcion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String PANEL = "https://restaurant-panel.example/panel/";
    private static final String RECEPTION = PANEL + "restaurante/recepcion.php";

    @Test
    public void launchLoadsThePanelThroughTheActivitysClient() {
        MainActivity activity = Host.launch().get();
        assertNotNull(activity.getBridge().getPlugin("AlarmBridge"));
        WebView wv = activity.getBridge().getWebView();
        assertEquals(PANEL, shadowOf(wv).getLastLoadedUrl());
        assertSame(MainActivity.class, shadowOf(wv).getWebViewClient().getClass().getEnclosingClass());
    }

    @Test
    public void navigationOutsideTheAllowlistStaysOutOfTheWebView() {
        WebView wv = Host.webView(Host.launch());
        WebViewClient client = shadowOf(wv).getWebViewClient();
        for (String url : new String[] {PANEL, RECEPTION + "?tab=2", "https://restaurant-panel.example/auth/login.php"}) {
            assertFalse(url, client.shouldOverrideUrlLoading(wv, request(url)));
        }
        for (String url : new String[] {PANEL + "menu.php", "http://restaurant-panel.example/panel/", "https://other.example/"}) {
            assertTrue(url, client.shouldOverrideUrlLoading(wv, request(url)));
        }
    }

    private static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
            new Class<?>[] {WebResourceRequest.class},
            (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : null);
    }
}
