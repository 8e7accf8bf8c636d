/*
 * Runs as a foreground service whose only work is to keep an ongoing, silent notification and a
 * partial wake lock alive while it lives. onCreate publishes the instance in a static field and
 * builds the channel and the lock. Each onStartCommand calls startForeground with the notification
 * and takes the lock if it is not held. onDestroy releases the lock and clears the field. The
 * static isAlarmActive and requestStopAlarm read and act on that field, which is how AlarmBridge
 * reaches the live service.
 */
package com.valnorix.recepcion;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

/**
 * Servicio en primer plano mínimo: solo muestra una notificación persistente
 * y mantiene un wakelock parcial. No hace polling ni suena ninguna alarma.
 */
public class AlarmService extends Service {

    public static final String CHANNEL_ID = "valnorix_recepcion_alarm";
    public static final String CHANNEL_NAME = "ValnoRix Recepción";
    public static final int NOTIF_FOREGROUND_ID = 1001;

    private static final String TAG = "RecepcionAlarm";

    /**
     * Holds the live service, or null. The equality check in onDestroy keeps a finishing object
     * from clearing a field that already points at another instance.
     */
    private static AlarmService instance;

    private PowerManager.WakeLock wakeLock;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("Mantiene la app de recepción activa");
            // A null sound on a low-importance channel keeps the persistent notification silent.
            ch.setSound(null, null);
            nm.createNotificationChannel(ch);
        }
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK, "valnorix:RecepcionService");
        // Not reference-counted, so the one release in onDestroy frees the lock however many
        // acquire calls came before.
        wakeLock.setReferenceCounted(false);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "AlarmService onStartCommand (modo minimal)");
        Notification n = buildNotification();
        int fgsType = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            fgsType = android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android Q the three-argument form passes the foreground service type chosen
            // above.
            startForeground(NOTIF_FOREGROUND_ID, n, fgsType);
        } else {
            startForeground(NOTIF_FOREGROUND_ID, n);
        }
        if (!wakeLock.isHeld()) wakeLock.acquire();
        // Sin polling, sin alarma, sin nada más.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    private Notification buildNotification() {
        Intent openIntent = new Intent(this, MainActivity.class);
        // FLAG_IMMUTABLE is mandatory for PendingIntents from Android 12 on. Tapping the
        // notification opens MainActivity.
        PendingIntent pi = PendingIntent.getActivity(this, 0, openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(this, CHANNEL_ID)
            : new Notification.Builder(this);
        return b
            .setContentTitle("ValnoRix Recepción activa")
            .setContentText("Esperando pedidos…")
            .setSmallIcon(android.R.drawable.ic_menu_recent_history)
            .setOngoing(true)
            .setContentIntent(pi)
            .build();
    }

    // ── API estática usada por AlarmBridge: actúa sobre el servicio vivo ──
    public static boolean isAlarmActive() { return instance != null; }
    /**
     * stopSelf does not destroy the service at once, so isAlarmActive stays true until the system
     * runs onDestroy.
     */
    public static void requestStopAlarm() { if (instance != null) instance.stopSelf(); }
}
