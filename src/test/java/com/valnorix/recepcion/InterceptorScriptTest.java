/*
 * Reads MainActivity's page script by reflection and runs it in Rhino against a fake page built
 * from PAGE. That page has a path-driven location, a head that counts appended elements, an
 * AlarmBridge whose start and stop record their names, and a fetch whose ok result follows
 * fetchOk. Each call to page() builds a fresh scope, so recorded calls and counts never carry over
 * between pages.
 */
package com.valnorix.recepcion;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.RobolectricTestRunner;

/** Runs INTERCEPTOR_JS in Rhino against a minimal page whose bridge and fetch record calls. */
@RunWith(RobolectricTestRunner.class)
public class InterceptorScriptTest {
    /**
     * PAGE reads a free variable path, so page() must put it into the scope before running PAGE.
     */
    private static final String PAGE =
        "var window = this, calls = [], fetchOk = true;\n"
            + "var console = { log: function () {} };\n"
            + "var location = { pathname: path };\n"
            + "var document = { head: { styles: 0, appendChild: function () { this.styles++; } },\n"
            + "  createElement: function () { return { setAttribute: function () {} }; } };\n"
            + "var record = function (name) { return function () { calls.push(name); return Promise.resolve({}); }; };\n"
            + "var Capacitor = { Plugins: { AlarmBridge: { start: record('start'), stop: record('stop') } } };\n"
            + "var fetch = function () { return Promise.resolve({ ok: fetchOk }); };\n";

    private final Context cx = Context.enter();

    @After
    public void exit() {
        Context.exit();
    }

    @Test
    public void scriptDrivesTheBridgeAndWrapsFetchOncePerDocument() throws Exception {
        // ES6 mode is set for the script's Promise-based code.
        cx.setLanguageVersion(Context.VERSION_ES6);
        String js = Host.interceptorJs();
        // On the reception page the script calls start once.
        assertEquals("start", run(page("/panel/restaurante/recepcion.php"), js + "; calls.join()"));

        Scriptable login = page("/auth/login.php");
        run(login, js);
        run(login, js);
        // Running the script twice on the login page calls stop on each run, yet the head count
        // below stays at 1.
        assertEquals("stop,stop", run(login, "calls.join()"));
        assertEquals("1", run(login, "document.head.styles"));
        // A successful fetch to the reception API, made on the login page after the two runs,
        // records a single stop.
        run(login, "calls = []; fetch('/panel/restaurante/recepcion.php?api=accept_pending')");
        assertEquals("stop", run(login, "calls.join()"));
        // When the response is not ok, nothing is called.
        run(login, "calls = []; fetchOk = false; fetch('/panel/restaurante/recepcion.php?api=reject_pending')");
        assertEquals("", run(login, "calls.join()"));
    }

    private Scriptable page(String path) {
        Scriptable scope = cx.initStandardObjects();
        ScriptableObject.putProperty(scope, "path", path);
        run(scope, PAGE);
        return scope;
    }

    private String run(Scriptable page, String script) {
        Object result = cx.evaluateString(page, script, "page", 1, null);
        // Resolved promise callbacks run only when microtasks are processed, so calls recorded in
        // then handlers are visible before the result is read.
        cx.processMicrotasks();
        return Context.toString(result);
    }
}
