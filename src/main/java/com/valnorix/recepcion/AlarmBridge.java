/*
 * Gives the page's JavaScript, through Capacitor.Plugins.AlarmBridge, three calls that start, stop
 * and query AlarmService. start sends an Intent to the service, while stop and status use the
 * service's static instance field, so they see only a service alive in this process.
 */
package com.valnorix.recepcion;

import android.content.Intent;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "AlarmBridge")
public class AlarmBridge extends Plugin {

    @PluginMethod
    public void start(PluginCall call) {
        Intent i = new Intent(getContext(), AlarmService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getContext().startForegroundService(i);
        } else {
            getContext().startService(i);
        }
        JSObject r = new JSObject();
        r.put("ok", true);
        // Resolves right after the start request is sent, so ok true does not mean the service is
        // already running.
        call.resolve(r);
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // Stops the running AlarmService, if any; its onDestroy releases the wake lock.
        AlarmService.requestStopAlarm();
        JSObject r = new JSObject();
        r.put("ok", true);
        call.resolve(r);
    }

    @PluginMethod
    public void status(PluginCall call) {
        JSObject r = new JSObject();
        // True while an AlarmService instance is alive.
        r.put("active", AlarmService.isAlarmActive());
        call.resolve(r);
    }
}
