/*
 * Runs the app's pages under Robolectric. Before each test, setUp starts the local server, stores
 * token-alice and launches MainActivity. Each test then plays bridge calls into a tab's or a
 * pushed page's WebView. It checks the intents that were started, dialogs, view visibility and the
 * last URL loaded into a WebView. Robolectric only records started activities, so a test reads the
 * recorded intent, builds the BKWebViewActivity itself with startPage, and passes results back
 * with receiveResult. webOf reads a page's first fragment and top reads its last, so fragments
 * added later are reached through top.
 */
package cn.fenrizo.tonganzufang;

import static cn.fenrizo.tonganzufang.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenrizo.tonganzufang.component.BKNavRightButton;
import cn.fenrizo.tonganzufang.component.PhotoViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Jobs 11-17, 22-24: pages, pushed pages and their navigation. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    /**
     * Rebuilt in setUp for every test; its tab fragments are read by index with getWebFromIndex.
     */
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        // The server comes first because startServer points BKTools.ROOT_URL at it, and
        // MainActivity's startup requests need to reach it.
        startServer();
        // The token is written to shared preferences before startMain so that MainActivity starts
        // as a logged-in user.
        token("token-alice");
        main = startMain();
    }

    @After
    public void tearDown() {
        // server is a static field in TestSupport; each test starts a fresh one in setUp.
        server.stop();
    }

    @Test
    public void newPageOpensPushedPageWithTitleAndBackCloses() throws Exception {
        call(main.getWebFromIndex(0).mWebView, "new_page", "cb1", "{\"url\":\"/android_asset/web/views/login.html\",\"title\":\"详情\"}");
        // getNextStartedActivity removes the recorded intent from the queue, so the second
        // new_page at the end of this test reads its own intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(BKWebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("file:///android_asset/web/views/login.html", intent.getStringExtra("path"));
        BKWebViewActivity page = startPage(intent.getStringExtra("path"), intent.getStringExtra("title"));
        assertEquals("详情", ((TextView) page.findViewById(R.id.navTitle)).getText().toString());
        assertEquals("file:///android_asset/web/views/login.html", lastUrl(webOf(page)));
        // The back arrow in the nav bar is expected to finish the pushed page.
        page.findViewById(R.id.navBack).performClick();
        assertTrue(page.isFinishing());
        // An absolute https URL is passed through unchanged as the path extra.
        call(main.getWebFromIndex(0).mWebView, "new_page", "cb2", "{\"url\":\"https://example.com/a\",\"title\":\"外\"}");
        assertEquals("https://example.com/a", shadowOf(main).getNextStartedActivity().getStringExtra("path"));
    }

    static final String LOGIN = "file:///android_asset/web/views/login.html";
    static final String USER = "file:///android_asset/xuncha/views/user.html";

    /**
     * Returns the most recently added fragment. This relies on getFragments listing fragments in
     * the order they were added, and it throws if the list is empty or if the last entry is not a
     * BKBaseWebFragment.
     */
    static BKBaseWebFragment top(BKWebViewActivity page) {
        List<Fragment> fragments = page.getSupportFragmentManager().getFragments();
        return (BKBaseWebFragment) fragments.get(fragments.size() - 1);
    }

    @Test
    public void pageAlertsDialsLoadsLinksAndUpdatesOnResume() {
        WebView web = main.getWebFromIndex(0).mWebView;
        // The array is a mutable holder, because the lambda can only capture an effectively final
        // variable.
        boolean[] confirmed = {false};
        // onJsAlert is called directly on the chrome client the WebView was given, as a page
        // script's alert() would. The JsResult reports confirm() through the lambda.
        shadowOf(web).getWebChromeClient().onJsAlert(web, USER, "你好", new JsResult(r -> confirmed[0] = true));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("提示", shadowOf(alert).getTitle().toString());
        assertEquals("你好", shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle runs whatever the button click posted to the main looper before the flag is
        // checked.
        idle();
        assertTrue(confirmed[0]);
        // A tel: link is expected to leave the WebView and start an ACTION_VIEW intent carrying
        // that URI.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:10086");
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, USER);
        assertEquals(USER, lastUrl(web));
        // An https URL is not loaded in place: the last URL stays USER, and an ACTION_VIEW intent
        // is started with the link instead.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.com/x");
        assertEquals(USER, lastUrl(web));
        assertEquals("https://example.com/x", shadowOf(main).getNextStartedActivity().getDataString());
        SharedPreferences sp = main.getSharedPreferences(BKTools.APP_SHARED_NAME, 0);
        // commit() writes the flag synchronously, so it is already set when onResume reads it.
        sp.edit().putString("need_update_page", "1").commit();
        // Pausing and resuming the same controller replays onResume. With need_update_page at "1",
        // the tab should load bk_update_page() and set the flag back to "0".
        mainController.pause().resume();
        idle();
        assertEquals("javascript:bk_update_page()", lastUrl(web));
        assertEquals("0", sp.getString("need_update_page", null));
    }

    @Test
    public void newPageInDrawerModeAddsDrawerPage() throws Exception {
        // filter_page is expected to turn the pushed page into drawer mode. drawerOpen steps the
        // slide animation so that the drawer's open state can be read.
        BKWebViewActivity page = startPage(USER, "列表");
        call(webOf(page), "filter_page", "f1", "{\"url\":\"/android_asset/web/views/login.html\",\"title\":\"筛选\"}");
        assertTrue(page.isDrawerModel && drawerOpen(page.findViewById(R.id.drawer_layout_bkweb)));
        // The call is made from the filter fragment, which is now the top fragment. new_page from
        // there adds a drawer fragment to the same activity and starts no activity.
        call(top(page).mWebView, "new_page", "n1", "{\"url\":\"/android_asset/xuncha/views/user.html\",\"title\":\"我\"}");
        BKBaseWebFragment added = top(page);
        assertTrue(added.isDrawer);
        assertEquals(USER, lastUrl(added.mWebView));
        assertNull(shadowOf(page).getNextStartedActivity());
        page.onBackPressed();
        // idle lets the queued fragment change run before top is read again.
        idle();
        assertFalse(top(page).isDrawer);
        // With only the filter fragment left, a second back press is expected to close the drawer.
        page.onBackPressed();
        assertFalse(drawerOpen(page.findViewById(R.id.drawer_layout_bkweb)));
    }

    @Test
    public void goBackHandsDataToPageBelowAndClosesLevels() throws Exception {
        BKWebViewActivity a = startPage(USER, "A");
        call(webOf(a), "new_page", "n1", "{\"url\":\"/android_asset/web/views/login.html\",\"title\":\"B\"}");
        // peek leaves the intent in Robolectric's queue. Both results below are delivered against
        // this same request intent.
        Intent toB = shadowOf(a).peekNextStartedActivityForResult().intent;
        BKWebViewActivity b = startPage(LOGIN, "B");
        // go_back with data finishes B with result code 2001. Once the result is delivered, A
        // loads dataFromBack with the JSON quotes escaped: {"data":"d"} arrives as
        // dataFromBack('{\"data\":\"d\"}').
        call(webOf(b), "go_back", "g1", "{\"data\":\"d\"}");
        assertTrue(b.isFinishing());
        assertEquals(2001, shadowOf(b).getResultCode());
        shadowOf(a).receiveResult(toB, 2001, shadowOf(b).getResultIntent());
        idle();
        assertEquals("javascript:dataFromBack('{\\\"data\\\":\\\"d\\\"}')", lastUrl(webOf(a)));
        BKWebViewActivity c = startPage(LOGIN, "C");
        // backLevel 2 produces a result with no params extra. When A receives it, A finishes
        // itself with 2001 as well, so two levels close.
        call(webOf(c), "go_back", "g2", "{\"backLevel\":2}");
        assertFalse(shadowOf(c).getResultIntent().hasExtra("params"));
        shadowOf(a).receiveResult(toB, 2001, shadowOf(c).getResultIntent());
        assertTrue(a.isFinishing());
        assertEquals(2001, shadowOf(a).getResultCode());
    }

    @Test
    public void goBackInDrawerModePopsDrawerPage() throws Exception {
        BKWebViewActivity page = startPage(USER, "列表");
        call(webOf(page), "filter_page", "f1", "{\"url\":\"/android_asset/web/views/login.html\",\"title\":\"筛选\"}");
        call(top(page).mWebView, "new_page", "n1", "{\"url\":\"/android_asset/xuncha/views/user.html\",\"title\":\"我\"}");
        // Inside the drawer, go_back pops the drawer fragment and hands the data to the filter
        // fragment, which now becomes top; the activity keeps running.
        call(top(page).mWebView, "go_back", "g1", "{\"data\":\"d\"}");
        BKBaseWebFragment filter = top(page);
        assertFalse(filter.isDrawer || page.isFinishing());
        assertEquals("javascript:dataFromBack('{\\\"data\\\":\\\"d\\\"}')", lastUrl(filter.mWebView));
        // go_back from the filter fragment delivers its data to the page's first WebView.
        call(filter.mWebView, "go_back", "g2", "{\"data\":\"e\"}");
        assertEquals("javascript:dataFromBack('{\\\"data\\\":\\\"e\\\"}')", lastUrl(webOf(page)));
    }

    @Test
    public void mineBackClosesPage() throws Exception {
        BKWebViewActivity page = startPage(USER, "我");
        call(webOf(page), "mine_back", "m1", "{}");
        assertTrue(page.isFinishing());
    }

    @Test
    public void rightNavButtonShowsTextOrIconAnswersTapsAndHides() throws Exception {
        BKWebViewActivity page = startPage(USER, "我");
        WebView web = webOf(page);
        // Text mode: the button shows btn_name. Tapping it answers the same callback id with that
        // name.
        call(web, "navgation_add_btn_right", "r1", "{\"btn_name\":\"保存\"}");
        BKNavRightButton button = page.navRightBtn;
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals("保存", ((TextView) button.findViewById(R.id.mtext)).getText().toString());
        button.performClick();
        idle();
        assertEquals("javascript:BKBridge.ResultCallBack('r1','保存')", lastUrl(web));
        // type 1 switches the button to an icon: the image view is shown and the text view is
        // hidden.
        call(web, "navgation_add_btn_right", "r2", "{\"btn_name\":\"nav_menu\",\"type\":1}");
        assertEquals(View.VISIBLE, button.findViewById(R.id.mimage).getVisibility());
        assertEquals(View.GONE, button.findViewById(R.id.mtext).getVisibility());
        // Hiding uses INVISIBLE rather than GONE.
        call(web, "bk_navright_hide", "h", "{}");
        assertEquals(View.INVISIBLE, button.getVisibility());
        call(web, "bk_navright_show", "s", "{}");
        assertEquals(View.VISIBLE, button.getVisibility());
        // A tab fragment has its own navRightBtn, separate from the one on a pushed page, and it
        // answers its own WebView.
        BKBaseWebFragment tab = main.getWebFromIndex(1);
        call(tab.mWebView, "navgation_add_btn_right", "r3", "{\"btn_name\":\"筛选\"}");
        assertEquals(View.VISIBLE, tab.navRightBtn.getVisibility());
        tab.navRightBtn.performClick();
        idle();
        assertEquals("javascript:BKBridge.ResultCallBack('r3','筛选')", lastUrl(tab.mWebView));
    }

    @Test
    public void setNavigationVisibleShowsAndHidesNavBar() throws Exception {
        BKWebViewActivity page = startPage(USER, "我");
        // visible 0 hides the nav bar with GONE and visible 1 shows it again. For a tab, the bar
        // is looked up inside the fragment's own view.
        call(webOf(page), "bk_set_navigation_visible", "v", "{\"visible\":0}");
        assertEquals(View.GONE, page.findViewById(R.id.navigationLayout).getVisibility());
        call(webOf(page), "bk_set_navigation_visible", "v", "{\"visible\":1}");
        assertEquals(View.VISIBLE, page.findViewById(R.id.navigationLayout).getVisibility());
        BKBaseWebFragment tab = main.getWebFromIndex(1);
        call(tab.mWebView, "bk_set_navigation_visible", "v", "{\"visible\":0}");
        assertEquals(View.GONE, tab.getView().findViewById(R.id.navigationLayout).getVisibility());
    }

    @Test
    public void loginSuccessSavesTokenAndTellsMineTab() throws Exception {
        call(main.getWebFromIndex(0).mWebView, "go_login", "l0", "{}");
        // go_login starts the login page for a result, and that request intent is reused below in
        // receiveResult.
        Intent toLogin = shadowOf(main).peekNextStartedActivityForResult().intent;
        BKWebViewActivity login = startPage(toLogin.getStringExtra("path"), toLogin.getStringExtra("title"));
        // login_success stores the nested data.token value as the app token. It then finishes the
        // login page with result code 2002.
        call(webOf(login), "login_success", "l1", "{\"data\":{\"token\":\"token-bob\"}}");
        assertEquals("token-bob", BKTools.getToken(main));
        assertTrue(login.isFinishing());
        assertEquals(2002, shadowOf(login).getResultCode());
        shadowOf(main).receiveResult(toLogin, 2002, shadowOf(login).getResultIntent());
        idle();
        // When main receives 2002, the tab at index 3 is expected to get dataFromBack with
        // loginSuccess set to "1".
        assertEquals("javascript:dataFromBack('{\\\"loginSuccess\\\":\\\"1\\\"}')", lastUrl(main.getWebFromIndex(3).mWebView));
    }

    @Test
    public void logoutClearsTokenAndOpensLogin() throws Exception {
        call(main.getWebFromIndex(0).mWebView, "logout", "o1", "{}");
        // logout leaves an empty string as the token rather than removing it.
        assertEquals("", BKTools.getToken(main));
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LOGIN, login.getStringExtra("path"));
        assertEquals("登录", login.getStringExtra("title"));
        BKWebViewActivity page = startPage(USER, "我");
        call(webOf(page), "logout", "o2", "{}");
        assertEquals(LOGIN, shadowOf(page).getNextStartedActivity().getStringExtra("path"));
    }

    @Test
    public void goLoginOpensLoginUnlessLoginIsInFront() throws Exception {
        call(main.getWebFromIndex(0).mWebView, "go_login", "g", "{}");
        assertEquals(LOGIN, shadowOf(main).getNextStartedActivity().getStringExtra("path"));
        BKWebViewActivity page = startPage(USER, "我");
        call(webOf(page), "go_login", "g", "{}");
        assertEquals(LOGIN, shadowOf(page).getNextStartedActivity().getStringExtra("path"));
        BKWebViewActivity login = startPage(LOGIN, "登录");
        // When the current page is the login page itself, go_login starts nothing.
        call(webOf(login), "go_login", "g", "{}");
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void navRightButtonLastSetterWins() {
        BKNavRightButton button = new BKNavRightButton(main);
        button.setText("编辑");
        // setIcon after setText hides the text. setText after setIcon hides the icon again, so
        // whichever setter ran last decides what shows.
        button.setIcon(R.drawable.nav_menu);
        assertEquals(View.GONE, button.findViewById(R.id.mtext).getVisibility());
        assertEquals(View.VISIBLE, button.findViewById(R.id.mimage).getVisibility());
        button.setText("完成");
        assertEquals(View.VISIBLE, button.findViewById(R.id.mtext).getVisibility());
        assertEquals(View.GONE, button.findViewById(R.id.mimage).getVisibility());
    }

    @Test
    public void photoViewShowsImagesFromGivenOne() throws Exception {
        ArrayList<String> paths = new ArrayList<>();
        // Writes three 5-pixel-high PNGs of widths 10, 20 and 30, so each image can be recognised
        // by its width.
        for (int width = 10; width <= 30; width += 10) {
            File file = new File(main.getCacheDir(), width + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                Bitmap.createBitmap(width, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            paths.add(file.getPath());
        }
        // currentPosition 1 opens the pager on the second file, the 20-wide image.
        Intent intent = new Intent(main, PhotoViewActivity.class).putStringArrayListExtra("imgPaths", paths).putExtra("currentPosition", 1);
        ViewPager pager = Robolectric.buildActivity(PhotoViewActivity.class, intent).setup().get().findViewById(R.id.photo_pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        // waitFor gives up silently after about 100 tries, so the assertTrue on the next line is
        // the check that fails if the image never arrives.
        waitFor(() -> shown(pager, 20));
        assertTrue(shown(pager, 20));
        pager.setCurrentItem(2);
        waitFor(() -> shown(pager, 30));
        assertTrue(shown(pager, 30));
    }

    /**
     * Scans every page view currently attached to the pager, not only the selected one, and casts
     * each child to ImageView. It returns true when any of them holds a drawable of the given
     * intrinsic width.
     */
    static boolean shown(ViewGroup pager, int width) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            Drawable image = ((ImageView) pager.getChildAt(i)).getDrawable();
            if (image != null && image.getIntrinsicWidth() == width) {
                return true;
            }
        }
        return false;
    }
}
