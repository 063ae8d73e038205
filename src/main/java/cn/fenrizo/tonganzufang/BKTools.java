/*
 * Static helpers shared across the app. They read and write the login token in a private
 * SharedPreferences file and convert dp to pixels. uploadImage posts an image with OkGo and hands
 * the returned file name back to the calling page as JavaScript. showLoading and removeLoading
 * manage one shared loading HUD. checkUpdate checks for a new app version, then downloads it with
 * UpdateAppManager or opens it in a browser. Server request paths are appended to ROOT_URL.
 * setToken reads the main activity through BKApplication, so that field must be set before it
 * runs.
 */
package cn.fenrizo.tonganzufang;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.widget.Toast;

import cn.fenrizo.tonganzufang.utils.CProgressDialogUtils;
import cn.fenrizo.tonganzufang.utils.HProgressDialogUtils;
import cn.fenrizo.tonganzufang.utils.PackManagerutils;
import cn.fenrizo.tonganzufang.utils.Utils;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.luck.picture.lib.tools.PictureFileUtils;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;
import com.vector.update_app.UpdateAppBean;
import com.vector.update_app.UpdateAppManager;
import com.vector.update_app.UpdateCallback;
import com.vector.update_app.service.DownloadService;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;

public class BKTools {
    public static String ROOT_URL = "https://uat.service.example";
    public static String UPDATE_URL = "https://api.fir.im/apps/latest/YOUR_FIR_APP_ID?api_token=YOUR_FIR_API_TOKEN";
    /**
     * These request paths are relative and are appended to ROOT_URL.
     */
    public static final String URL_UPLOAD_IMAGE = "/api/file/upload";
    public static final String URL_USER_DETAIL = "/api/user/detail";
    public static final String URL_PAYINAPP = "/api/web/pay/payInApp";
    /**
     * Read when an upload succeeds, so it must hold the page's callback id for that upload by
     * then; a later value overwrites an earlier one.
     */
    public static String upload_callback_id = "";
    public static String WEIXIN_APPID = "YOUR_WEIXIN_APPID";
    public static final int RES_WX_PAY_COMPLETE = 2003;
    public static final int RES_GO_BACK = 2001;
    public static final int RES_LOGIN_SUCCESS = 2002;
    public static int getResId(String variableName, Class<?> c) {
        try {
            // Looks up a field by name in class c and reads it as an int; for a static field the
            // object passed to getInt is ignored. A missing or non-int field yields -1.
            Field idField = c.getDeclaredField(variableName);
            return idField.getInt(idField);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }
    public static void setToken(String token, Context context) {
        // The context argument is not used here; the value always goes to the main activity's
        // preference file.
        SharedPreferences sp = BKApplication.getInstance().mainActivity.getSharedPreferences(APP_SHARED_NAME, Context.MODE_PRIVATE);
        sp.edit().putString("token", token).apply();
        // apply writes in the background, while commit writes synchronously, so the token is on
        // disk when this method returns.
        sp.edit().putString("token", token).commit();
    }
    public static String getToken(Context context) {
        String ret = "";
        // When no main activity is registered yet, the caller's context is used instead; both
        // branches open the same private file. An empty string comes back if no token was saved.
        if (BKApplication.getInstance().mainActivity == null) {
            Log.d("xs", "====>BKApplication.getInstance().mainActivity is null");
            SharedPreferences sp = context.getSharedPreferences(APP_SHARED_NAME, Context.MODE_PRIVATE);
            ret = sp.getString("token", "");
        } else {
            SharedPreferences sp = BKApplication.getInstance().mainActivity.getSharedPreferences(APP_SHARED_NAME, Context.MODE_PRIVATE);
            ret = sp.getString("token", "");
        }
        return ret;
    }
    public static int dip2px(Context ctx, float dp) {
        if (ctx == null) {
            return 0;
        }
        // applyDimension multiplies by the display density and the cast truncates, so 57dp at
        // density 2.625 gives 149.625, returned as 149.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, ctx.getResources().getDisplayMetrics());
    }
    public static String APP_SHARED_NAME = "bktonganxuncha";
    public static void uploadImage(final Context context, String path) {
        String token = BKTools.getToken(context);
        // The request is tagged with the context so OkGo can associate it with the caller.
        PostRequest post = OkGo.<String>post(BKTools.ROOT_URL + BKTools.URL_UPLOAD_IMAGE).tag(context);
        post.isMultipart(true);
        // The token goes in a Bearer Authorization header; with no saved token the header is just
        // "Bearer ".
        post.headers("Authorization", "Bearer " + token);
        post.params("file", new File(path));
        post.execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                // The reply is expected to be JSON with a status field; on "success" the file name
                // sits in data.filename, otherwise the message sits in error.
                JSONObject jo = JSONObject.parseObject(response.body());
                String status = jo.getString("status");
                if (status.equals("success")) {
                    JSONObject data = jo.getJSONObject("data");
                    String filename = data.getString("filename");
                    // For callback id "abc" and file name "x.jpg" this builds
                    // javascript:BKBridge.ResultCallBack('abc','x.jpg').
                    String js = "javascript:BKBridge.ResultCallBack('" + BKTools.upload_callback_id + "','" + filename + "')";
                    // Only BKWebViewActivity and MainActivity contexts receive the result; for any
                    // other context the script is built but never run.
                    if (context instanceof BKWebViewActivity) {
                        ((BKWebViewActivity) context).executeJS(js);
                    } else if (context instanceof MainActivity) {
                        ((MainActivity) context).executeJS(js);
                    }
                } else {
                    String error = jo.getString("error");
                    Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
                }
                // The picture library's cache files are cleared once the reply has been handled,
                // whether or not it succeeded.
                PictureFileUtils.deleteCacheDirFile(context);
            }
            @Override
            public void uploadProgress(Progress progress) {
                super.uploadProgress(progress);
                Log.d("xs1", "progress.currentSize:" + progress.currentSize);
                PictureFileUtils.deleteCacheDirFile(context);
            }
        });
    }
    /**
     * One HUD is shared by every caller, so showLoading from one screen replaces the HUD of
     * another.
     */
    private static KProgressHUD hud = null;
    public static void showLoading(final Context context) {
        // Dismisses any HUD already showing, so at most one is visible; after this the null check
        // below always passes.
        if (hud != null) {
            hud.dismiss();
            hud = null;
        }
        if (hud == null) {
            hud = KProgressHUD.create(context)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        }
        // The context is cast to Activity, so callers must pass one. Off the main thread, or while
        // the activity is finishing, the show is posted to the main looper instead of run
        // directly.
        if (!isOnMainThread() || ((Activity) context).isFinishing()) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    hud.show();
                }
            });
        } else {
            hud.show();
        }
    }
    public static void removeLoading(final Context context) {
        // The HUD reference is kept after dismissal; the next showLoading dismisses it again and
        // replaces it.
        if (hud != null) {
            if (!isOnMainThread()) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        hud.dismiss();
                    }
                });
            } else {
                hud.dismiss();
            }
        }
    }
    public static boolean isOnMainThread() {
        // True only when the calling thread is the one that owns the main looper.
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }
    public static void checkUpdate(final Activity context) {
        // The downloaded package is saved under the root of external storage.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        HashMap<String, String> params = new HashMap<>();
        new UpdateAppManager
                .Builder()
                .setActivity(context)
                .setHttpManager(new OkGoUpdateHttpUtil())
                .setUpdateUrl(UPDATE_URL)
                .setPost(false)
                .setTargetPath(path)
                .build()
                .checkNewApp(new UpdateCallback() {
                    @Override
                    protected UpdateAppBean parseJson(String json) {
                        UpdateAppBean updateAppBean = new UpdateAppBean();
                        try {
                            JSONObject jsonObject = JSONObject.parseObject(json);
                            String version = jsonObject.getString("versionShort");
                            // The update flag is "Yes" when Utils.compareVersions returns true for
                            // the server's versionShort and the installed version name, and "No"
                            // otherwise.
                            String isUpdate = Utils.compareVersions(version, PackManagerutils.getVersionName(context.getApplication())) ? "Yes" : "No";
                            String directInstallUrl = jsonObject.getString("direct_install_url");
                            String updateUrl = jsonObject.getString("update_url");
                            // Without write permission the package cannot be downloaded in the
                            // app, so the update_url is stored instead; showDiyDialog then opens
                            // it in a browser.
                            if (!BKApplication.getInstance().hasWritePermission) {
                                directInstallUrl = updateUrl;
                            }
                            updateAppBean
                                    //（必须）是否更新Yes,No
                                    .setUpdate(isUpdate)
                                    //（必须）新版本号，
                                    .setNewVersion(version)
                                    //（必须）下载地址
                                    .setApkFileUrl(directInstallUrl)
                                    //（必须）更新内容
                                    .setUpdateLog(jsonObject.getString("changelog"))
                                    //是否强制更新，可以不设置
                                    .setConstraint(false);
                        } catch (JSONException e) {
                            // On malformed JSON the bean is returned with its fields unset.
                            e.printStackTrace();
                        }
                        return updateAppBean;
                    }
                    @Override
                    public void hasNewApp(UpdateAppBean updateApp, UpdateAppManager updateAppManager) {
                        // Called when a new version is found, and shows the upgrade dialog below.
                        showDiyDialog(updateApp, updateAppManager, context);
                    }
                    @Override
                    public void onBefore() {
                        // A progress dialog covers the check, from onBefore until onAfter.
                        CProgressDialogUtils.showProgressDialog(context);
                    }
                    @Override
                    public void onAfter() {
                        CProgressDialogUtils.cancelProgressDialog(context);
                    }
                    @Override
                    public void noNewApp(String error) {
                    }
                });
    }
    private static void showDiyDialog(final UpdateAppBean updateApp, final UpdateAppManager updateAppManager, final Activity context) {
        //自定义对话框
        String targetSize = updateApp.getTargetSize();
        String updateLog = updateApp.getUpdateLog();
        String msg = "";
        // For target size "12M" and log "fixes", the message is "新版本大小：12M" followed by a blank
        // line and "fixes"; empty parts are left out.
        if (!TextUtils.isEmpty(targetSize)) {
            msg = "新版本大小：" + targetSize + "\n\n";
        }
        if (!TextUtils.isEmpty(updateLog)) {
            msg = msg + updateLog;
        }
        new AlertDialog.Builder(context)
                .setTitle("有新的版本!")
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("升级", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The same hasWritePermission flag that chose the URL in parseJson decides
                        // here between an in-app download and a browser.
                        if (BKApplication.getInstance().hasWritePermission) {
                            updateAppManager.download(new DownloadService.DownloadCallback() {
                                @Override
                                public void onStart() {
                                    HProgressDialogUtils.showHorizontalProgressDialog(context, "下载进度", false);
                                }
                                @Override
                                public void setMax(long totalSize) {
                                }
                                @Override
                                public void onProgress(float progress, long totalSize) {
                                    // Progress arrives as a fraction, so 0.456 becomes 45.6 and is
                                    // rounded to 46 for the dialog.
                                    HProgressDialogUtils.setProgress(Math.round(progress * 100.0f));
                                }
                                @Override
                                public boolean onFinish(File file) {
                                    HProgressDialogUtils.cancel();
                                    return true;
                                }
                                @Override
                                public void onError(String msg) {
                                    // On a download error the message is shown as a toast and the
                                    // progress dialog closes.
                                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                                    HProgressDialogUtils.cancel();
                                }
                                @Override
                                public boolean onInstallAppAndAppOnForeground(File file) {
                                    return false;
                                }
                            });
                        } else {
                            // This URL is the update_url chosen in parseJson when write permission
                            // is missing.
                            Uri uri = Uri.parse(updateApp.getApkFileUrl());
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            context.startActivity(intent);
                        }
                        // The dialog closes after either path has started.
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("暂不升级", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create().show();
    }
}
