package com.ym.stats;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.function.Supplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;

/** MainActivity as Robolectric starts it, its bridge as the page reaches it, and the page's callbacks. */
final class Page {
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    final WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    final ShellBridge bridge = (ShellBridge) shadowOf(webView).getJavascriptInterface("ShellBridge");
    private String seen;

    /** Finishes loading the page, whose localStorage gives the token as this JavaScript value. */
    void finishLoading(String tokenJs) {
        shadowOf(webView).getWebViewClient().onPageFinished(webView, activity.getString(R.string.app_url));
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue(tokenJs);
    }

    /** Waits for the next window.NAME(json) that the activity runs and gives its json. */
    JSONObject callback(String name) throws Exception {
        String prefix = "window." + name + " && window." + name + "(";
        // Compared by identity: each callback builds a new script, even when two results are equal.
        String script = await(() -> {
            String last = shadowOf(webView).getLastEvaluatedJavascript();
            return last != seen && last != null && last.startsWith(prefix) ? last : null;
        });
        seen = script;
        return new JSONObject(script.substring(prefix.length(), script.length() - 1));
    }

    /** Runs the main looper until the background work gives a value. */
    static <T> T await(Supplier<T> probe) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = probe.get();
            if (value != null) return value;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }
}
