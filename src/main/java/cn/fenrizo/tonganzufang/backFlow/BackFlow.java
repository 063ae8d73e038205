package cn.fenrizo.tonganzufang.backFlow;

import android.app.Activity;

/**
 * Closes several pages at once: the page in front is left with the result the first one set.
 */
public class BackFlow {
    static int remaining = 0;

    public static void request(Activity activity, int level) {
        // level counts this page: level 3 finishes this page and leaves 2 more to close.
        remaining = level - 1;
        activity.finish();
    }
}
