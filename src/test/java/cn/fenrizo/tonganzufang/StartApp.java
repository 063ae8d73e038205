/*
 * Starts the local server and launches MainActivity, granting the storage permission if it was
 * requested. It waits for startup to settle, then prints each tab, any dialog still showing and
 * every activity MainActivity started.
 */
package cn.fenrizo.tonganzufang;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.AppServer;

/**
 * The app's start here: the stand-in servers, then BKApplication and MainActivity as the launcher
 * (Robolectric is the host), answering the storage permission request as a user who allows it.
 * Prints what the screen shows. Run by the README's start command; surefire's default run skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppServer server = TestSupport.startServer();
        System.out.println("stand-in servers at " + server.url());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // getLastRequestedPermission is null when nothing was requested. Only the first requested
        // permission is reported and granted.
        String asked = shadowOf(main).getLastRequestedPermission() == null ? null
                : shadowOf(main).getLastRequestedPermission().requestedPermissions[0];
        if (asked != null) {
            System.out.println("permission asked: " + asked + " -> allowed");
            // 123 is the request code the tests see MainActivity use.
            main.onRequestPermissionsResult(123, new String[]{asked}, new int[]{PackageManager.PERMISSION_GRANTED});
        }
        // Waits until an activity has been started for a result and the latest alert is not a
        // progress dialog, giving up after about 5 s.
        TestSupport.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));

        ViewGroup tabs = main.findViewById(R.id.tab_layout);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            ViewGroup tab = (ViewGroup) tabs.getChildAt(i);
            BKBaseWebFragment page = main.getWebFromIndex(i);
            // A tab whose fragment has not built its WebView yet has mWebView null.
            String url = page.mWebView == null ? "(not loaded yet)" : TestSupport.lastUrl(page.mWebView);
            System.out.println("tab " + i + " " + ((TextView) tab.getChildAt(1)).getText()
                    + (tab.isSelected() ? " [selected]" : "") + ": page \"" + page.title + "\" " + url);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            ShadowAlertDialog alert = dialog instanceof android.app.AlertDialog ? shadowOf((android.app.AlertDialog) dialog) : null;
            System.out.println("dialog: " + (alert == null ? dialog : alert.getTitle() + " / " + alert.getMessage()));
        }
        Intent opened;
        // Drains every intent MainActivity started. Implicit intents have no component, so their
        // action is printed instead.
        while ((opened = shadowOf(main).getNextStartedActivity()) != null) {
            System.out.println("opened: " + (opened.getComponent() == null ? opened.getAction()
                    : opened.getComponent().getShortClassName() + " title=" + opened.getStringExtra("title")
                    + " path=" + opened.getStringExtra("path")));
        }
        server.stop();
    }
}
