package com.valnorix.recepcion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchLoadsThePanelThroughTheActivitysClient() {
        MainActivity activity = Host.launch().get();
        assertNotNull(activity.getBridge().getPlugin("AlarmBridge"));
        WebView wv = activity.getBridge().getWebView();
        assertEquals("https://restaurant-panel.example/panel/", shadowOf(wv).getLastLoadedUrl());
        assertSame(MainActivity.class, shadowOf(wv).getWebViewClient().getClass().getEnclosingClass());
    }
}
