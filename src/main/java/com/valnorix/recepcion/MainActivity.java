/*
 * Hosts the Capacitor web app as a single-purpose reception screen. onCreate registers
 * AlarmBridge, keeps the screen on, asks for the notification permission and, once, for exemption
 * from battery optimizations. It also starts AlarmService and sets cookies and the user agent on
 * the bridge WebView. A custom WebViewClient blocks navigation outside isAllowedUrl and injects
 * INTERCEPTOR_JS after each page load; that script starts or stops AlarmService by path, hides
 * panel chrome and stops the service after accept or reject requests succeed. Cookies are flushed
 * on pause and stop so they reach persistent storage before the app goes to the background.
 */
package com.valnorix.recepcion;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

public class MainActivity extends BridgeActivity {

    /**
     * Request code for the POST_NOTIFICATIONS request below.
     */
    private static final int REQ_NOTIF_PERM = 1001;
    /**
     * Target of the redirect that onPageFinished applies when the panel root finishes loading.
     */
    private static final String CANONICAL_URL = "https://restaurant-panel.example/panel/restaurante/recepcion.php";

    /**
     * Accepts only https URLs on the app's own host, then checks the path. The panel root must
     * match exactly; every other allowed area matches by prefix. For example, a path of
     * /panel/restaurante/pedidos.php fails every check and returns false, while /api/orders passes
     * the /api/ prefix. A null URL or an unparseable path returns false.
     */
    private static boolean isAllowedUrl(String url) {
        if (url == null) return false;
        if (!url.startsWith("https://restaurant-panel.example/")) return false;
        Uri u = Uri.parse(url);
        String path = u.getPath();
        if (path == null) return false;
        // An exact match, so other pages under /panel/ stay blocked; only the reception page below
        // gets through.
        if (path.equals("/panel/") || path.equals("/panel")) return true;
        // getPath leaves out the query and fragment, so recepcion.php?x=1 still matches this
        // prefix.
        if (path.startsWith("/panel/restaurante/recepcion.php")) return true;
        if (path.startsWith("/auth/login.php")) return true;
        if (path.startsWith("/auth/forgot.php")) return true;
        if (path.startsWith("/auth/reset.php")) return true;
        if (path.startsWith("/api/")) return true;
        if (path.startsWith("/assets/")) return true;
        if (path.startsWith("/uploads/")) return true;
        if (path.startsWith("/library/")) return true;
        if (path.startsWith("/css/"))     return true;
        if (path.startsWith("/js/"))      return true;
        if (path.startsWith("/img/"))     return true;
        if (path.startsWith("/favicon"))  return true;
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registrar el plugin ANTES de super.onCreate para que este cargue su bridge
        registerPlugin(AlarmBridge.class);
        super.onCreate(savedInstanceState);

        // Mantener la pantalla encendida mientras la recepción está abierta.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Versión visible en cada apertura
        try {
            // Shows the version name and code in a long toast each time the activity is created.
            // Any failure to read the package info is ignored.
            android.content.pm.PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            android.widget.Toast.makeText(this,
                "ValnoRix Recepción v" + pi.versionName + " (build " + pi.versionCode + ")",
                android.widget.Toast.LENGTH_LONG).show();
        } catch (Exception e) {}

        // POST_NOTIFICATIONS — Android 13+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Checked on each onCreate, and the request is made only while the permission is not
            // granted.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIF_PERM);
            }
        }

        // Pedir whitelist de batería (una sola vez), diferido.
        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
            // Runs on the main thread 8 seconds after onCreate. Any exception inside is swallowed.
            try {
                android.content.SharedPreferences elpz = getSharedPreferences("elpz", MODE_PRIVATE);
                if (elpz.getBoolean("battery_asked", false)) return;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                    // The battery_asked flag in the elpz preferences is set only after the
                    // settings dialog was launched. On an exempt device or below Android M it
                    // stays unset and the check repeats on each launch; once it is set, the
                    // request is never made again.
                    if (pm != null && !pm.isIgnoringBatteryOptimizations(getPackageName())) {
                        Intent bi = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        // The package URI limits the system dialog to this app.
                        bi.setData(Uri.parse("package:" + getPackageName()));
                        startActivity(bi);
                        elpz.edit().putBoolean("battery_asked", true).apply();
                    }
                }
            } catch (Exception e) {}
        }, 8000);

        // Arrancar AlarmService (foreground service de Android)
        try {
            // Runs on every activity creation. Starting a service that is already running only
            // calls its onStartCommand again, where the isHeld check keeps a single wake lock.
            Intent svc = new Intent(this, AlarmService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(svc);
            } else {
                startService(svc);
            }
        } catch (Throwable t) {
            // A refused start is logged and otherwise ignored, so the web app still loads without
            // the service.
            android.util.Log.w("MainActivity", "startService fail: " + t.getMessage());
        }

        // CookieManager: aceptar cookies.
        try {
            CookieManager.getInstance().setAcceptCookie(true);
        } catch (Throwable t) {
            android.util.Log.w("MainActivity", "CookieManager init fail: " + t.getMessage());
        }

        // Interceptar navegación: forzar recepcion.php cuando carga /panel/ raíz.
        // Además inyecta el interceptor JS para modo Recepción puro (oculta sidebar y top-bar).
        // The bridge and its WebView exist only after super.onCreate. Without them, neither the
        // custom client nor the cookie and UA settings apply.
        if (bridge != null && bridge.getWebView() != null) {
            WebView wv = bridge.getWebView();
            // Aceptar cookies de terceros.
            try {
                // Third-party cookie acceptance is set per WebView, so this call needs the bridge
                // WebView and has to stay inside the null check.
                CookieManager.getInstance().setAcceptThirdPartyCookies(wv, true);
            } catch (Throwable t) {
                android.util.Log.w("MainActivity", "setAcceptThirdPartyCookies fail: " + t.getMessage());
            }
            // UA con sufijo para identificar la APK.
            try {
                String ua = wv.getSettings().getUserAgentString();
                // The contains check keeps the suffix from being appended a second time when the
                // agent string already carries it.
                if (ua != null && !ua.contains("ValnoRixRecepcion")) {
                    wv.getSettings().setUserAgentString(ua + " ValnoRixRecepcion/1.0");
                }
            } catch (Exception ignored) {}
            // Extends BridgeWebViewClient so that the bridge's own URL and page handling still
            // runs through the super calls.
            wv.setWebViewClient(new BridgeWebViewClient(bridge) {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // A URL outside the allowlist does not load in the WebView.
                    if (!isAllowedUrl(request.getUrl().toString())) return true;
                    // Allowed URLs go on to the bridge client, which decides how they load.
                    return super.shouldOverrideUrlLoading(view, request);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Inyectar interceptor en CADA pageload. Cada eval re-evalúa
                    // la URL actual y activa start/stop de polling nativo según path.
                    view.evaluateJavascript(INTERCEPTOR_JS, null);
                    if (url == null) return;
                    // Only the panel root redirects. The redirect uses location.replace after 50
                    // ms, so the root leaves no history entry to return to. A root URL with a
                    // query string does not end this way and stays put.
                    if (url.endsWith("/panel/") || url.endsWith("/panel")) {
                        view.evaluateJavascript(
                            "setTimeout(function(){window.location.replace('" + CANONICAL_URL + "');}, 50);",
                            null);
                    }
                }
            });
        }
    }

    // Forzar flush de cookies al salir de la app o pasar a background.
    @Override
    public void onPause() {
        super.onPause();
        try {
            // Writes the WebView's in-memory cookies to persistent storage now rather than at its
            // next periodic sync.
            CookieManager.getInstance().flush();
        } catch (Throwable t) {
            android.util.Log.w("MainActivity", "CookieManager.flush onPause fail: " + t.getMessage());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            // The same flush, repeated for the case where the activity stops.
            CookieManager.getInstance().flush();
        } catch (Throwable t) {
            android.util.Log.w("MainActivity", "CookieManager.flush onStop fail: " + t.getMessage());
        }
    }

    /**
     * Runs in the page after every load. The first block executes each time: on /, on any path
     * starting with /auth/ or containing /auth/login.php it calls AlarmBridge.stop, and on the
     * reception page it calls start and logs the result. The rest runs once per JavaScript window
     * because of the __elpzReceptionOnly flag. It adds a style element that hides panel navigation
     * and compacts the .tb header. It also wraps fetch so that an ok response to an
     * api=accept_pending or api=reject_pending URL calls stop, while callers still get the
     * original promise.
     */
    private static final String INTERCEPTOR_JS =
        "(function(){\n" +
        "  /* Cada onPageFinished re-evalúa start/stop polling según la URL actual */\n" +
        "  try {\n" +
        "    var p = window.location.pathname || '';\n" +
        "    if (p.indexOf('/auth/login.php') !== -1 || p === '/' || p.indexOf('/auth/') === 0) {\n" +
        "      console.log('[elpz] STOP AlarmBridge path=' + p);\n" +
        "      if (window.Capacitor && Capacitor.Plugins && Capacitor.Plugins.AlarmBridge) Capacitor.Plugins.AlarmBridge.stop();\n" +
        "    } else if (p.indexOf('/panel/restaurante/recepcion.php') !== -1) {\n" +
        "      console.log('[elpz] START AlarmBridge path=' + p + ' bridge_avail=' + (!!(window.Capacitor && Capacitor.Plugins && Capacitor.Plugins.AlarmBridge)));\n" +
        "      if (window.Capacitor && Capacitor.Plugins && Capacitor.Plugins.AlarmBridge) {\n" +
        "        Capacitor.Plugins.AlarmBridge.start().then(function(r){console.log('[elpz] AlarmBridge.start OK', JSON.stringify(r))}).catch(function(e){console.log('[elpz] AlarmBridge.start ERR', e.message||e)});\n" +
        "      } else { console.log('[elpz] AlarmBridge plugin NO DISPONIBLE!'); }\n" +
        "    }\n" +
        "  } catch(e){}\n" +
        "  if (window.__elpzReceptionOnly) return;\n" +
        "  window.__elpzReceptionOnly = true;\n" +
        "  /* CSS para ocultar partes del panel + ajustar header de recepción a móvil */\n" +
        "  var css = `.sb, .sb-backdrop, .mobile-topbar, header.topbar:not(.recepcion-topbar), #elp-ham, .ham, .breadcrumb, .panel-footer, .layout-footer { display: none !important; }\n" +
        "main, .panel-main, .content-wrap { padding: 0 !important; margin: 0 !important; }\n" +
        "body { overflow-x: hidden; }\n" +
        "/* Header recepción ajustado para que todo encaje en móvil */\n" +
        ".tb { padding: .5rem .6rem !important; gap: .4rem !important; flex-wrap: wrap !important; }\n" +
        ".tb .home { font-size: 1.2rem !important; padding: .15rem .3rem !important; }\n" +
        ".tb h1 { font-size: .9rem !important; flex: 1 1 auto !important; min-width: 0; overflow: hidden; text-overflow: ellipsis; white-space: nowrap; }\n" +
        ".tb .name { display: none !important; }\n" +
        ".tb .ind { padding: .2rem .45rem !important; font-size: .7rem !important; }\n" +
        ".tb .mode-badge { padding: .2rem .45rem !important; font-size: .7rem !important; }\n" +
        ".tb .last-upd { padding: .2rem .45rem !important; font-size: .7rem !important; }\n" +
        "`;\n" +
        "  var style = document.createElement('style');\n" +
        "  style.setAttribute('data-elpz', 'apk-only-recepcion');\n" +
        "  style.textContent = css;\n" +
        "  document.head.appendChild(style);\n" +
        "\n" +
        "  /* Interceptor fetch para silenciar alarma al instante */\n" +
        "  var origFetch = window.fetch;\n" +
        "  window.fetch = function(input, init){\n" +
        "    var url = (typeof input === 'string') ? input : (input && input.url) || '';\n" +
        "    var isAcceptOrReject = url.indexOf('?api=accept_pending') !== -1\n" +
        "                        || url.indexOf('?api=reject_pending') !== -1;\n" +
        "    var p = origFetch.apply(this, arguments);\n" +
        "    if (isAcceptOrReject) {\n" +
        "      p.then(function(res){\n" +
        "        if (res && res.ok && window.Capacitor && window.Capacitor.Plugins && window.Capacitor.Plugins.AlarmBridge) {\n" +
        "          try { window.Capacitor.Plugins.AlarmBridge.stop(); } catch(e){}\n" +
        "        }\n" +
        "      }).catch(function(){});\n" +
        "    }\n" +
        "    return p;\n" +
        "  };\n" +
        "  console.log('[elpz] receptionOnly + alarm interceptor instalados');\n" +
        "})();";

}
