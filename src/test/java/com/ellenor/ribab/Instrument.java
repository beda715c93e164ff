/*
 * Opens MainActivity's instrument for tests. It forces the private licensed flag and calls the
 * private openInstrument by reflection, then takes the WebView and its "RibabNative" JavaScript
 * interface. call() reaches the bridge methods by name, as the page would. pageLoaded() and idle()
 * drive the main looper so that work the activity posts, such as page scripts, actually runs.
 */
package com.ellenor.ribab;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** MainActivity with its instrument opened behind the licence, as a verified code opens it, and the page's bridge. */
final class Instrument {
    /**
     * Field initializers run before the constructor body, so the activity is already resumed when
     * licensed is set.
     */
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start().resume();
    final MainActivity activity = controller.get();
    final WebView web;
    private final Object bridge;

    Instrument() throws Exception {
        Field licensed = MainActivity.class.getDeclaredField("licensed");
        licensed.setAccessible(true);
        licensed.setBoolean(activity, true);
        Method open = MainActivity.class.getDeclaredMethod("openInstrument");
        open.setAccessible(true);
        open.invoke(activity);
        Field web = MainActivity.class.getDeclaredField("web");
        web.setAccessible(true);
        this.web = (WebView) web.get(activity);
        bridge = shadowOf(this.web).getJavascriptInterface("RibabNative");
    }

    /** Calls the bridge as the page does. */
    Object call(String name, Object... args) throws Exception {
        // The first public method with this name is used, so overloads are not told apart. The
        // arguments must fit its parameter types, or invoke throws.
        for (Method method : bridge.getClass().getMethods()) {
            if (!method.getName().equals(name)) continue;
            method.setAccessible(true);
            return method.invoke(bridge, args);
        }
        throw new NoSuchMethodException(name);
    }

    String diagnostics() throws Exception { return (String) call("diagnostics"); }

    /** The output's peak over the next stretch of time that the engine renders. */
    int peakOver(long millis) throws Exception {
        // The first reading is thrown away; the result relies on each call starting a new
        // measuring window, so it covers only the sleep.
        call("peak");
        Thread.sleep(millis);
        return (Integer) call("peak");
    }

    void pageLoaded() {
        // Robolectric does not call onPageFinished itself, so it is fired here with the last
        // loaded URL.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        idle();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Only the most recent script is kept; earlier ones are lost.
     */
    String lastScript() { return shadowOf(web).getLastEvaluatedJavascript(); }
}
