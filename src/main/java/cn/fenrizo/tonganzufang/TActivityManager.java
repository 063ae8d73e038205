package cn.fenrizo.tonganzufang;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Knows the BKWebViewActivity page in front; null while the main screen is in front.
 */
public class TActivityManager {
    private static final TActivityManager instance = new TActivityManager();
    /**
     * Held weakly so a closed page is not kept alive; currentActivity may return null once it is
     * collected.
     */
    private WeakReference<Activity> current = null;

    public static TActivityManager getInstance() {
        return instance;
    }

    public Activity currentActivity() {
        return current == null ? null : current.get();
    }

    public void setCurrentActivity(Activity activity) {
        // null clears the current page.
        current = activity == null ? null : new WeakReference<Activity>(activity);
    }
}
