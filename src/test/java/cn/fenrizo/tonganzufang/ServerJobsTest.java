/*
 * Checks the jobs MainActivity and pushed pages run against the local server: the token check at
 * start, the storage permission flow, the update check and download, picture upload through
 * take_picture, and WeChat pay through bk_start_pay and WXPayEntryActivity. Requests run on OkGo's
 * OkHttp threads, so answered() idles the main looper until the dispatcher has nothing running or
 * queued. The tests then inspect what the server recorded: server.requests as "METHOD path"
 * strings, some with parameters added. They also check the files stored in server.uploads and the
 * toasts, dialogs and callback URLs the app produced.
 */
package cn.fenrizo.tonganzufang;

import static cn.fenrizo.tonganzufang.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.fenrizo.tonganzufang.utils.Utils;
import cn.fenrizo.tonganzufang.wxapi.WXPayEntryActivity;

import com.lzy.okgo.OkGo;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.io.File;
import java.nio.file.Files;

import okhttp3.Dispatcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2-5, 25, 33, 34: token check, permission, update, picture upload and WeChat pay against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    static final String LOGIN = "file:///android_asset/web/views/login.html";
    static final String PAGE = "file:///android_asset/xuncha/views/user.html";

    @Before
    public void setUp() throws Exception {
        startServer();
        token("token-alice");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Waits until the dispatcher counts no running and no queued calls. It returns after about 5 s
     * even if calls remain.
     */
    static void answered() throws InterruptedException {
        Dispatcher d = OkGo.getInstance().getOkHttpClient().dispatcher();
        waitFor(() -> d.runningCallsCount() + d.queuedCallsCount() == 0);
    }

    /**
     * startMain grants the storage permission, and answered waits out the startup requests,
     * including the user detail check and the update check.
     */
    static MainActivity main() throws InterruptedException {
        MainActivity main = startMain();
        answered();
        return main;
    }

    /**
     * main is started first and its requests are answered, so only the page's own calls remain
     * pending.
     */
    static BKWebViewActivity page() throws InterruptedException {
        main();
        return startPage(PAGE, "页");
    }

    @Test
    public void knownTokenKeepsTabsAndOpensNoLogin() throws Exception {
        MainActivity main = main();
        assertTrue(server.requests.contains("POST /api/user/detail"));
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(4, ((ViewGroup) main.findViewById(R.id.tab_layout)).getChildCount());
    }

    @Test
    public void missingOrUnknownTokenOrNoServerOpensLogin() throws Exception {
        // Three cases each end on the login page: an empty token, a token the server does not
        // know, and a valid token with the server stopped.
        for (String t : new String[]{"", "token-x", "token-alice"}) {
            token(t);
            if (t.equals("token-alice")) server.stop();
            Intent login = shadowOf(main()).getNextStartedActivity();
            assertEquals(BKWebViewActivity.class.getName(), login.getComponent().getClassName());
            assertEquals(LOGIN + " 登录", login.getStringExtra("path") + " " + login.getStringExtra("title"));
        }
    }

    @Test
    public void grantedChecksUpdateNewerShowsDialogAndUpgradeDownloads() throws Exception {
        main();
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("有新的版本!", shadowOf(update).getTitle().toString());
        assertEquals(server.version.getString("changelog"), shadowOf(update).getMessage().toString());
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("下载进度", shadowOf(progress).getTitle().toString());
        answered();
        File apk = new File(Environment.getExternalStorageDirectory(), "app.apk");
        assertArrayEquals(server.apk, Files.readAllBytes(apk.toPath()));
        assertFalse(progress.isShowing());
    }

    @Test
    public void deniedClearsFlagStillChecksAndUpgradeOpensBrowser() throws Exception {
        // Built without startMain, so the permission is not granted and MainActivity has to ask
        // for it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(123, asked.requestCode);
        // Robolectric records the permission request as a started activity with this action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(main).getNextStartedActivity().getAction());
        answered();
        // No update check runs while the request is unanswered. It starts only after
        // onRequestPermissionsResult.
        assertFalse(server.requests.contains("GET /apps/latest"));
        main.onRequestPermissionsResult(123, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        answered();
        assertFalse(BKApplication.getInstance().hasWritePermission);
        // After a denial the update dialog still appears. Its positive button opens the server's
        // /apps/page in a browser instead of downloading.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(server.url() + "/apps/page", browser.getDataString());
    }

    @Test
    public void deniedBeforeAsksAgain() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(123, shadowOf(main).getLastRequestedPermission().requestCode);
    }

    @Test
    public void sameVersionShowsNoDialog() throws Exception {
        // compareVersions is true when the first version is newer, comparing part by part as
        // numbers: 10 > 9 makes "1.10" newer than "1.9".
        assertTrue(Utils.compareVersions("1.10", "1.9") && !Utils.compareVersions("1.9", "1.10"));
        server.version.put("versionShort", "1.0.0");
        main();
        assertTrue(server.requests.contains("GET /apps/latest"));
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(Dialog::isShowing));
    }

    /**
     * Plays the gallery: it expects an ACTION_PICK started for request code 188 and answers it
     * with a 3-byte file. It returns the name of the first file in the server's upload folder, or
     * null if that folder is empty.
     */
    static String pick(Activity a) throws Exception {
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(188, picker.requestCode);
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        File img = new File(a.getCacheDir(), "pick.jpg");
        Files.write(img.toPath(), new byte[]{1, 2, 3});
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(img)));
        answered();
        File[] stored = server.uploads.listFiles();
        return stored.length == 0 ? null : stored[0].getName();
    }

    @Test
    public void takePictureFromTabUploadsAndAnswersTab() throws Exception {
        MainActivity main = main();
        WebView tab = main.getWebFromIndex(0).mWebView;
        call(tab, "take_picture", "cb25", "{}");
        String name = pick(main);
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(server.uploads, name).toPath()));
        assertEquals("javascript:BKBridge.ResultCallBack('cb25','" + name + "')", lastUrl(tab));
    }

    @Test
    public void takePictureFromPageAnswersPageAndFailToasts() throws Exception {
        BKWebViewActivity page = page();
        call(webOf(page), "take_picture", "p1", "{}");
        String name = pick(page);
        assertEquals("javascript:BKBridge.ResultCallBack('p1','" + name + "')", lastUrl(webOf(page)));
        // Under an unknown token the upload fails. The server's message is shown as a toast, and
        // no callback runs, so the last URL still carries p1.
        token("token-x");
        call(webOf(page), "take_picture", "p2", "{}");
        pick(page);
        assertEquals("invalid token", ShadowToast.getTextOfLatestToast());
        assertTrue(lastUrl(webOf(page)).contains("'p1'"));
    }

    static BKWebViewActivity pay(BKWebViewActivity page, String sn) throws Exception {
        call(webOf(page), "bk_start_pay", "pay", "{\"sn\":\"" + sn + "\"}");
        answered();
        return page;
    }

    /**
     * Counts the XSTestReciver instances registered on the application.
     */
    static long payReceivers() {
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(w -> w.broadcastReceiver instanceof XSTestReciver).count();
    }

    @Test
    public void startPayAsksPayInAppAndRegistersReceiverUnknownOrderToasts() throws Exception {
        BKWebViewActivity page = pay(page(), "SN20240001");
        // bk_start_pay posts the order number to payInApp as orderSn and registers exactly one
        // receiver.
        assertTrue(server.requests.contains("POST /api/web/pay/payInApp orderSn=SN20240001"));
        assertEquals(1, payReceivers());
        assertNull(ShadowToast.getTextOfLatestToast());
        pay(page, "SN-none");
        // An unknown order number gives the parse-failure toast.
        assertEquals("数据解析失败", ShadowToast.getTextOfLatestToast());
        server.stop();
        pay(page, "SN20240001");
        // With the server stopped, the latest dialog is expected to be closed once the failed
        // request returns.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Feeds WXPayEntryActivity a PayResp with the given errCode and expects the activity to finish
     * afterwards.
     */
    static void weChat(int errCode) {
        WXPayEntryActivity wx = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        wx.onResp(resp);
        idle();
        assertTrue(wx.isFinishing());
    }

    @Test
    public void weChatSuccessAnswersPayingPage() throws Exception {
        BKWebViewActivity page = pay(page(), "SN20240002");
        // errCode 0 answers the paying page's callback with its order number and logs under the xs
        // tag.
        weChat(0);
        assertEquals("javascript:BKBridge.ResultCallBack('pay','SN20240002')", lastUrl(webOf(page)));
        assertTrue(ShadowLog.getLogsForTag("xs").stream().anyMatch(l -> l.msg.startsWith("======MyBroadcastReceiver")));
    }

    @Test
    public void weChatFailureToastsAndAnswersNothing() throws Exception {
        BKWebViewActivity page = pay(page(), "SN20240002");
        String before = lastUrl(webOf(page));
        // -2 gives the user-cancel toast, and any other failure code is shown as a number, as with
        // -1. Neither touches the page's WebView.
        weChat(-2);
        assertEquals("支付失败:用户取消", ShadowToast.getTextOfLatestToast());
        weChat(-1);
        assertEquals("支付失败:-1", ShadowToast.getTextOfLatestToast());
        assertEquals(before, lastUrl(webOf(page)));
    }
}
