package com.velravo.fsmobileticket;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Plays the home page's part: MainActivity started as LoginActivity starts it, and calls of its "Bridge". */
class Page {
    static final String HOME = "https://ticket-portal.example/home/VELRAVO-HQ/index.html";

    static ActivityController<MainActivity> start(String homeUrl) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtra("hu", homeUrl);
        intent.putExtra("um", "{\"id\":\"minsu.kim\"}");
        intent.putExtra("al", "[{\"appID\":\"meal\",\"url\":\"/apps/meal/index.html\"}]");
        intent.putExtra("id", "VELRAVO-HQ");
        intent.putExtra("ver", "2.27");
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Calls the bridge as the page's script does and runs what it posts to the main thread. */
    static void call(MainActivity activity, String function, String params) {
        ((MainActivity.HybridBridge) shadowOf(activity.mWebView).getJavascriptInterface("Bridge"))
                .jsToNative(function, params);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while AsyncTasks and servers work on their threads. */
    static void waitFor(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** The URL the WebView loaded last: a page or a "javascript:callback('json')" answer. */
    static String lastUrl(MainActivity activity) {
        return shadowOf(activity.mWebView).getLastLoadedUrl();
    }
}
