/*
 * Checks AlarmService as the launch creates it, using the intent Host.launch made the activity
 * start. One test checks that it returns START_STICKY and runs in the foreground on a
 * low-importance, silent channel. It also checks that the ongoing notification opens MainActivity
 * and that the service is declared with the media playback type. The other test checks that the
 * wake lock is held after a start command and released on destroy.
 */
package com.valnorix.recepcion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** AlarmService created from the intent the launch started, as Android would. */
    private ServiceController<AlarmService> startedAtLaunch() {
        // Launching is what starts the service, so the intent is read from the shadow application
        // instead of being built by hand, and the test covers the intent the activity really
        // sends.
        Host.launch();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AlarmService.class.getName(), started.getComponent().getClassName());
        // Only create is run here; each test chooses how the start command is delivered.
        return Robolectric.buildService(AlarmService.class, started).create();
    }

    @Test
    public void keepAliveServiceRunsInForegroundWithASilentNotification() throws Exception {
        AlarmService service = startedAtLaunch().get();
        // START_STICKY asks the system to recreate the service after it is killed.
        assertEquals(Service.START_STICKY, service.onStartCommand(new Intent(), 0, 1));

        NotificationChannel channel = app.getSystemService(NotificationManager.class)
            .getNotificationChannel(AlarmService.CHANNEL_ID);
        // Low importance and no channel sound keep the lasting notification silent.
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
        assertNull(channel.getSound());

        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals(AlarmService.CHANNEL_ID, n.getChannelId());
        assertEquals("ValnoRix Recepción activa", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Esperando pedidos…", n.extras.getString(Notification.EXTRA_TEXT));
        // FLAG_ONGOING_EVENT keeps the notification from being swiped away.
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MainActivity.class.getName(),
            shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // The foreground type is read from the package manager, that is, from the manifest
        // declaration, not from the service's code.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, app.getPackageManager()
            .getServiceInfo(new ComponentName(app, AlarmService.class), 0).getForegroundServiceType());
    }

    @Test
    public void wakeLockIsHeldWhileRunningAndReleasedOnDestroy() {
        ServiceController<AlarmService> service = startedAtLaunch().startCommand(0, 1);
        // The latest wake lock created in the process is expected to be the one the start command
        // acquired.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        service.destroy();
        assertFalse(wakeLock.isHeld());
    }
}
