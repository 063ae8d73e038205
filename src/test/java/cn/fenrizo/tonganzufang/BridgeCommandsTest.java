/*
 * Robolectric tests that send bridge commands from a page's web view and check both the side
 * effects and the answer sent back as a ResultCallBack JavaScript URL. Each test starts the local
 * server, stores a token and launches the main screen. Most checks run both on the first tab and
 * on a pushed page through webs(). Helpers read shared preferences, press dialog buttons, find a
 * DatePicker inside a dialog and fake location providers.
 */
package cn.fenrizo.tonganzufang;

import static android.location.LocationManager.*;
import static cn.fenrizo.tonganzufang.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import cn.fenrizo.tonganzufang.component.PhotoViewActivity;
import com.tsongkha.spinnerdatepicker.DatePicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import java.util.Arrays;

/** Jobs 18-21, 26-32: the bridge commands a page calls, and the branches they rest on. */
@RunWith(RobolectricTestRunner.class)
public class BridgeCommandsTest {
    static final String FINE = android.Manifest.permission.ACCESS_FINE_LOCATION;
    MainActivity main;
    WebView tab;

    @Before
    public void setUp() throws Exception {
        startServer();
        token("token-alice");
        main = startMain();
        // Setup waits until an alert dialog has appeared before touching the first tab's web view.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        tab = main.getWebFromIndex(0).mWebView;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    WebView[] webs() {
        // Two contexts for the same command: the first tab inside the main screen, and a pushed
        // page opened on the login page.
        return new WebView[]{tab, webOf(startPage("file:///android_asset/web/views/login.html", "登录"))};
    }

    static void answers(WebView w, String id, String v) {
        // The bridge answers by loading a JS URL that calls BKBridge.ResultCallBack with the call
        // id and value, so the last loaded URL is compared.
        assertEquals("javascript:BKBridge.ResultCallBack('" + id + "','" + v + "')", lastUrl(w));
    }

    String pref(String k) {
        return main.getSharedPreferences(BKTools.APP_SHARED_NAME, 0).getString(k, null);
    }

    static AlertDialog okLatest() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return d;
    }

    static DatePicker picker(View v) {
        // Searches the view tree depth-first and returns the first DatePicker found, or null.
        if (v instanceof DatePicker) return (DatePicker) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            DatePicker p = picker(((ViewGroup) v).getChildAt(i));
            if (p != null) return p;
        }
        return null;
    }

    ShadowLocationManager locations(boolean granted) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Fine location is granted or denied, and both the GPS and network providers are enabled,
        // so only the permission differs between calls.
        if (granted) app.grantPermissions(FINE); else app.denyPermissions(FINE);
        ShadowLocationManager s = shadowOf((LocationManager) main.getSystemService("location"));
        s.setProviderEnabled(GPS_PROVIDER, true);
        s.setProviderEnabled(NETWORK_PROVIDER, true);
        return s;
    }

    static Location fix(String provider, double lng, double lat, float accuracy) {
        Location l = new Location(provider);
        l.setLongitude(lng);
        l.setLatitude(lat);
        l.setAccuracy(accuracy);
        return l;
    }

    @Test
    public void loadingHudShowsAndGoes() throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        // The dialog is compared with the latest one from before the call, so the check fails if
        // no new dialog was shown.
        call(tab, "show_loading", "l", "{}");
        Dialog hud = ShadowDialog.getLatestDialog();
        assertTrue(hud != before && hud.isShowing());
        call(tab, "remove_loading", "r", "{}");
        assertFalse(hud.isShowing());
    }

    @Test
    public void alertShowsMessageAndOkAnswers() throws Exception {
        for (WebView w : webs()) {
            call(w, "show_alert", "a", "{\"msg\":\"已保存\"}");
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("提示", shadowOf(d).getTitle().toString());
            assertEquals("已保存", shadowOf(d).getMessage().toString());
            assertEquals("确定", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
            assertFalse(okLatest().isShowing());
            answers(w, "a", "");
        }
    }

    @Test
    public void sharedDataSetGetClear() throws Exception {
        for (WebView w : webs()) {
            call(w, "set_shared_data", "s", "{\"key\":\"city\",\"value\":\"厦门\"}");
            assertEquals("厦门", pref("city"));
            call(w, "get_shared_data", "g", "{\"key\":\"city\"}");
            answers(w, "g", "厦门");
            call(w, "clear_shared_data", "c", "{\"key\":\"city\"}");
            assertNull(pref("city"));
        }
        // Calling JsBridge directly with Uri.encode params shows that the bridge URL-decodes its
        // JSON argument.
        bridge(tab).JsBridge("set_shared_data", "s", Uri.encode("{\"key\":\"k\",\"value\":\"v\"}"));
        bridge(tab).JsBridge("get_shared_data", "g", Uri.encode("{\"key\":\"k\"}"));
        idle();
        answers(tab, "g", "v");
    }

    @Test
    public void tokenGetIsLoginClear() throws Exception {
        for (WebView w : webs()) {
            token("token-bob");
            call(w, "get_token", "t", "{}");
            answers(w, "t", "token-bob");
            call(w, "bk_is_login", "i", "{}");
            answers(w, "i", "1");
            call(w, "clear_token", "c", "{}");
            assertNull(pref("token"));
        }
    }

    @Test
    public void missingKeyAnswersEmptyAndNoTokenAnswersZero() throws Exception {
        // With no token stored the login check answers "0", and a missing key answers an empty
        // string rather than null.
        token(null);
        call(tab, "get_shared_data", "g", "{\"key\":\"nothing\"}");
        answers(tab, "g", "");
        call(tab, "bk_is_login", "i", "{}");
        answers(tab, "i", "0");
    }

    @Test
    public void dateDialogOpensWithDateAndLimitsAndAnswersSetDate() throws Exception {
        for (WebView w : webs()) {
            call(w, "bk_date_time", "d", "{\"normal_date\":\"2020-5-6\",\"min_date\":\"2020-1-2\",\"max_date\":\"2020-12-30\"}");
            DatePicker p = picker(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
            // DatePicker months start at 0, so the page's 2020-5-6 appears as month 4; the limits
            // are compared as ISO dates through %tF.
            assertEquals("2020-4-6", p.getYear() + "-" + p.getMonth() + "-" + p.getDayOfMonth());
            assertEquals("2020-01-02 2020-12-30", String.format("%tF %tF", p.getMinDate(), p.getMaxDate()));
            // Month 6 here is July, so the answer 2020-7-15 shows the bridge adding one back
            // before answering.
            p.updateDate(2020, 6, 15);
            okLatest();
            answers(w, "d", "2020-7-15");
        }
    }

    @Test
    public void locationAnswersMostAccurateFix() throws Exception {
        ShadowLocationManager s = locations(true);
        // GPS has accuracy 50 and network 10. The answer uses the network fix because a smaller
        // accuracy radius is better, and it is given as longitude,latitude.
        s.setLastKnownLocation(GPS_PROVIDER, fix(GPS_PROVIDER, 100.5, 20.5, 50));
        s.setLastKnownLocation(NETWORK_PROVIDER, fix(NETWORK_PROVIDER, 118.25, 24.5, 10));
        for (WebView w : webs()) {
            call(w, "bk_get_location", "g", "{}");
            answers(w, "g", "118.25,24.5");
        }
    }

    @Test
    public void locationWithoutPermissionSilentAndWithoutFixZero() throws Exception {
        String before = lastUrl(tab);
        locations(false);
        call(tab, "bk_get_location", "g", "{}");
        // Without permission no answer is sent at all, so the last URL is unchanged; with
        // permission but no known fix the answer is 0,0.
        assertEquals(before, lastUrl(tab));
        locations(true);
        call(tab, "bk_get_location", "g", "{}");
        answers(tab, "g", "0,0");
    }

    @Test
    public void appVersionAnswersVersionName() throws Exception {
        for (WebView w : webs()) {
            call(w, "bk_get_appversion", "v", "{}");
            answers(w, "v", "1.0.0");
        }
    }

    @Test
    public void printLogsDecodedParams() throws Exception {
        call(tab, "bk_print", "p", "{\"msg\":\"你好 1+1\"}");
        // The message contains a plus sign and non-ASCII text, which must survive the params
        // encoding and decoding unchanged in the log.
        assertEquals("{\"msg\":\"你好 1+1\"}", ShadowLog.getLogsForTag("xsb").get(0).msg);
    }

    @Test
    public void hideKeyboardHidesSoftInput() throws Exception {
        InputMethodManager imm = (InputMethodManager) main.getSystemService("input_method");
        for (WebView w : webs()) {
            shadowOf((Activity) w.getContext()).setCurrentFocus(w);
            imm.showSoftInput(w, 0);
            // The keyboard is checked visible first, so the later false cannot pass by default.
            assertTrue(shadowOf(imm).isSoftInputVisible());
            call(w, "bk_hide_keyboard", "k", "{}");
            assertFalse(shadowOf(imm).isSoftInputVisible());
        }
    }

    @Test
    public void imagesOpenPhotoViewerAtImage() throws Exception {
        call(tab, "show_images", "s", "{\"images\":[\"a.png\",\"b.png\"],\"index\":1}");
        // show_images opens at the given index, while show_image with one path opens at 0.
        viewer("[a.png, b.png]", 1);
        call(tab, "show_image", "s", "{\"imagePath\":\"c.png\"}");
        viewer("[c.png]", 0);
    }

    void viewer(String imgs, int at) {
        // Takes the next intent the main activity started and checks its target class, image list
        // and start index.
        Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals(PhotoViewActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(imgs, String.valueOf(i.getStringArrayListExtra("imgPaths")));
        assertEquals(at, i.getIntExtra("currentPosition", -1));
    }

    @Test
    public void showToastToasts() {
        // showToast is called on the bridge directly rather than through a command string.
        bridge(tab).showToast("已复制");
        assertEquals("已复制", ShadowToast.getTextOfLatestToast());
    }
}
