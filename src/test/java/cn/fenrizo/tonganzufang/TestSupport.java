package cn.fenrizo.tonganzufang;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.AppServer;

/**
 * Starts the stand-in servers and the app as Android would, plays a page's bridge calls and waits
 * for HTTP answers.
 */
class TestSupport {
    static AppServer server;
    static ActivityController<MainActivity> mainController;

    static AppServer startServer() throws Exception {
        // The path is relative to the working directory.
        server = AppServer.start("stubs/server/data");
        // The BKTools urls are static, so they are reset on every start to reach this server's
        // port.
        BKTools.ROOT_URL = server.url();
        BKTools.UPDATE_URL = server.url() + "/apps/latest";
        return server;
    }

    static void token(String token) {
        RuntimeEnvironment.getApplication().getSharedPreferences(BKTools.APP_SHARED_NAME, 0)
                .edit().putString("token", token).commit();
    }

    /** MainActivity started as the launcher of a new process (no page in front), storage permission granted. */
    static MainActivity startMain() {
        // With no current activity, MainActivity behaves as if freshly launched with no page in
        // front.
        TActivityManager.getInstance().setCurrentActivity(null);
        // Granted before the build, so onCreate finds the permission and does not ask.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return mainController.get();
    }

    /** A pushed page, started with the extras new_page gives it. */
    static BKWebViewActivity startPage(String path, String title) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BKWebViewActivity.class)
                .putExtra("path", path).putExtra("title", title);
        BKWebViewActivity page = Robolectric.buildActivity(BKWebViewActivity.class, intent).setup().get();
        idle();
        return page;
    }

    /** The WebView of a pushed page (its page fragment comes first). */
    static WebView webOf(BKWebViewActivity page) {
        // Index 0 holds the page's own fragment, and drawer fragments are added after it.
        return ((BKBaseWebFragment) page.getSupportFragmentManager().getFragments().get(0)).mWebView;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the drawer's slide to its end (Robolectric draws nothing, so it is stepped here). */
    static boolean drawerOpen(DrawerLayout drawer) {
        // 20 steps of 50 ms, 1 s of looper time in all, so the slide can finish.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer.computeScroll();
        }
        return drawer.isDrawerOpen(GravityCompat.END);
    }

    /** Idles the main looper until the condition holds (HTTP answers come on OkHttp's threads). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 100 × 50 ms of real time. If the condition never holds it returns anyway, so
        // callers assert afterwards. The final idle runs work posted by the last answer.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        idle();
    }

    static BKJSInterface bridge(WebView webView) {
        return (BKJSInterface) shadowOf(webView).getJavascriptInterface("NativeBridge");
    }

    /** The page's script calling NativeBridge.JsBridge(method, callbackId, encoded params). */
    static void call(WebView webView, String method, String callbackId, String json) throws Exception {
        // Params are URL-encoded, as the page sends them.
        bridge(webView).JsBridge(method, callbackId, Uri.encode(json));
        idle();
    }

    static String lastUrl(WebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }
}
