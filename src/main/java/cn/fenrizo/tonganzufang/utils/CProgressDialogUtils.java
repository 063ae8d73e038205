/*
 * Keeps at most one spinner dialog in a static field: showing one dismisses any earlier one first,
 * and the dialog is indeterminate and cannot be cancelled by the user.
 */
package cn.fenrizo.tonganzufang.utils;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * A spinner while the update check asks its server.
 */
public class CProgressDialogUtils {
    private static ProgressDialog dialog = null;

    public static void showProgressDialog(Activity activity) {
        cancelProgressDialog(activity);
        dialog = ProgressDialog.show(activity, null, "加载中...", true, false);
    }

    public static void cancelProgressDialog(Activity activity) {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
