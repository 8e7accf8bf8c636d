package com.valnorix.recepcion;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in: a device's WebView provides ServiceWorkerController, Robolectric does not
 * (getInstance throws). This one keeps the client that Capacitor's Bridge sets.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    /**
     * Settings come back null and setServiceWorkerClient discards its argument; the bridge only
     * needs these calls to return.
     */
    private static final ServiceWorkerController INSTANCE = new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {}
    };

    /**
     * Static, so every getInstance call returns the same object.
     */
    @Implementation
    protected static ServiceWorkerController getInstance() { return INSTANCE; }
}
