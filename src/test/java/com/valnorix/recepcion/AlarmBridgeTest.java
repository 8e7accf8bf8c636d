/*
 * Drives the AlarmBridge plugin end to end through the launched activity's Capacitor bridge,
 * posting each call as the page's script would and reading the answer the bridge evaluates back
 * into the WebView. The test starts the service through the plugin and brings AlarmService up from
 * the intent that was started, then checks that status reports it active. It then stops it and
 * checks that the service stopped itself, released its wake lock and reports inactive.
 */
package com.valnorix.recepcion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmBridgeTest {

    private Bridge bridge;

    @Test
    public void pageStartsReportsAndStopsTheService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The field is set here because call() reads the bridge from it.
        bridge = Host.launch().get().getBridge();
        // Clears the services the launch itself started, so the next started service is the one
        // the "start" call asked for.
        shadowOf(app).clearStartedServices();

        assertTrue(call("start").contains("\"data\":{\"ok\":true}"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AlarmService.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run a started service by itself, so it is built from the recorded
        // intent and given create and startCommand before status can report it active.
        ServiceController<AlarmService> service =
            Robolectric.buildService(AlarmService.class, started).create().startCommand(0, 1);
        assertTrue(call("status").contains("\"data\":{\"active\":true}"));

        assertTrue(call("stop").contains("\"data\":{\"ok\":true}"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // stopSelf only marks the service as stopped; destroy runs onDestroy, which the wake-lock
        // check below depends on.
        service.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(call("status").contains("\"data\":{\"active\":false}"));
    }

    /** Posts a message as the page's script does and returns the answer evaluated in the page. */
    private String call(String method) throws InterruptedException {
        WebView wv = bridge.getWebView();
        ((MessageHandler) shadowOf(wv).getJavascriptInterface("androidBridge")).postMessage(
            "{\"callbackId\":\"" + method + "\",\"pluginId\":\"AlarmBridge\",\"methodName\":\"" + method
                + "\",\"options\":{},\"type\":\"message\"}");
        // The plugin call is handled on the bridge's own thread; a countdown queued behind it and
        // a five-second wait make sure the call has been handled.
        CountDownLatch done = new CountDownLatch(1);
        bridge.execute(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // The answer is evaluated in the page through the main looper, so the looper is idled
        // before the last script is read.
        shadowOf(Looper.getMainLooper()).idle();
        String answer = shadowOf(wv).getLastEvaluatedJavascript();
        // The callbackId is the method name, which ties the answer to this call rather than to an
        // earlier one.
        assertTrue(answer, answer.contains("\"callbackId\":\"" + method + "\""));
        return answer;
    }
}
