/*
 * Robolectric tests of the main screen: tab bar labels and icons, pager and tab selection staying
 * in step, the two-step back key, how results from pushed pages are routed, and the filter drawer.
 * Each test starts the local server, stores a token and launches MainActivity. Bridge commands are
 * sent from a tab's web view and checked through the last URL it loaded.
 */
package cn.fenrizo.tonganzufang;

import static cn.fenrizo.tonganzufang.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;

/** Jobs 1, 6-10: the main screen, its tabs, back key, results and filter drawer. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        startServer();
        token("token-alice");
        main = startMain();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    ViewGroup tab(int i) {
        // Each tab view holds its icon as child 0 and its title as child 1.
        return (ViewGroup) ((ViewGroup) main.findViewById(R.id.tab_layout)).getChildAt(i);
    }

    @Test
    public void startShowsFourTabsAndFirstPage() {
        assertSame(main, BKApplication.getInstance().mainActivity);
        assertFalse(main.getSupportActionBar().isShowing());
        String[] titles = {"首页", "找房", "政策法规", "我的"};
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], ((TextView) tab(i).getChildAt(1)).getText().toString());
            assertEquals(titles[i], main.getWebFromIndex(i).title);
        }
        assertTrue(tab(0).isSelected());
        // The first tab shows its selected icon and the second its unselected one, checked by the
        // resource each drawable was built from.
        assertEquals(R.drawable.icon_home_s, shadowOf(((ImageView) tab(0).getChildAt(0)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.icon_search_un, shadowOf(((ImageView) tab(1).getChildAt(0)).getDrawable()).getCreatedFromResId());
        assertEquals("file:///android_asset/web/views/tenement/index/index.html", lastUrl(main.getWebFromIndex(0).mWebView));
        // The first tab's page hides its nav bar, while the second shows it with the tab title.
        assertEquals(View.GONE, main.getWebFromIndex(0).getView().findViewById(R.id.navigationLayout).getVisibility());
        BKBaseWebFragment find = main.getWebFromIndex(1);
        assertEquals(View.VISIBLE, find.getView().findViewById(R.id.navigationLayout).getVisibility());
        assertEquals("找房", ((TextView) find.getView().findViewById(R.id.navTitle)).getText().toString());
    }

    @Test
    public void tabsShowPagesAndMineAgainChecksLogin() {
        tab(2).performClick();
        idle();
        ViewPager pager = main.findViewById(R.id.view_pager);
        assertEquals(2, pager.getCurrentItem());
        assertTrue(tab(2).isSelected());
        assertEquals("file:///android_asset/web/views/tenement/policy/index.html", lastUrl(main.getWebFromIndex(2).mWebView));
        tab(3).performClick();
        idle();
        WebView mine = main.getWebFromIndex(3).mWebView;
        assertEquals("file:///android_asset/web/views/tenement/mine/index.html", lastUrl(mine));
        // Choosing the mine tab again after leaving it sends checkLogin() to its page.
        tab(0).performClick();
        tab(3).performClick();
        idle();
        assertEquals("javascript:checkLogin()", lastUrl(mine));
        // Moving the pager directly also moves the tab selection.
        pager.setCurrentItem(1);
        assertTrue(tab(1).isSelected());
        assertFalse(tab(3).isSelected());
    }

    @Test
    public void backKeyClosesDrawerElseToastsThenExits() throws Exception {
        call(main.getWebFromIndex(1).mWebView, "filter_page", "f1", "{\"url\":\"/android_asset/web/views/login.html\",\"title\":\"筛选\"}");
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        assertTrue(drawerOpen(drawer));
        main.onBackPressed();
        assertFalse(drawerOpen(drawer));
        // Reset by hand so that the next back presses take the exit path rather than the drawer.
        main.isDrawerModel = false;
        main.onBackPressed();
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // The second press calls System.exit(0). This security manager turns that into an
        // exception so the test process survives, allows every other permission, and is removed in
        // finally.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            main.onBackPressed();
            fail("no exit");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        assertTrue(main.isFinishing());
    }

    @Test
    public void resultsReachTopPageOrMineTab() throws Exception {
        call(main.getWebFromIndex(0).mWebView, "new_page", "n1", "{\"url\":\"/android_asset/web/views/login.html\",\"title\":\"t\"}");
        // new_page starts a pushed page for a result, and its intent is reused to deliver each
        // result back.
        Intent opened = shadowOf(main).peekNextStartedActivityForResult().intent;
        // Result code 2001 sends params to the first tab through dataFromBack, with double and
        // single quotes backslash-escaped for the JS string.
        shadowOf(main).receiveResult(opened, 2001, new Intent().putExtra("params", "{\"data\":\"a'b\"}"));
        idle();
        assertEquals("javascript:dataFromBack('{\\\"data\\\":\\\"a\\'b\\\"}')", lastUrl(main.getWebFromIndex(0).mWebView));
        // Code 2002 goes to the mine tab, index 3, instead.
        shadowOf(main).receiveResult(opened, 2002, new Intent().putExtra("params", "{\"loginSuccess\":\"1\"}"));
        idle();
        assertEquals("javascript:dataFromBack('{\\\"loginSuccess\\\":\\\"1\\\"}')", lastUrl(main.getWebFromIndex(3).mWebView));
        call(main.getWebFromIndex(0).mWebView, "filter_page", "f1", "{\"url\":\"/android_asset/web/views/login.html\",\"title\":\"筛选\"}");
        // With the filter drawer open, the same code reaches the filter page, which is the top web
        // view.
        shadowOf(main).receiveResult(opened, 2001, new Intent().putExtra("params", "{}"));
        idle();
        assertEquals("javascript:dataFromBack('{}')", lastUrl(main.getWebForPath("/android_asset/web/views/login.html").mWebView));
    }

    @Test
    public void filterPageOpensDrawerAndSubmitAnswersCurrentPage() throws Exception {
        call(main.getWebFromIndex(0).mWebView, "filter_page", "f1", "{\"url\":\"/android_asset/web/views/login.html\",\"title\":\"筛选\"}");
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        assertTrue(main.isDrawerModel && drawerOpen(drawer));
        BKBaseWebFragment filter = main.getTopWeb();
        assertEquals("筛选", filter.title);
        assertEquals("file:///android_asset/web/views/login.html", lastUrl(filter.mWebView));
        call(filter.mWebView, "filter_submit", "f2", "{\"area\":\"同安\"}");
        assertFalse(main.isDrawerModel || drawerOpen(drawer));
        // Submitting closes the drawer, leaves drawer mode and hands the escaped JSON to the first
        // tab's page.
        assertEquals("javascript:dataFromFilter('{\\\"area\\\":\\\"同安\\\"}')", lastUrl(main.getWebFromIndex(0).mWebView));
    }

    @Test
    public void goTabbarSwitchesTabAndTellsItsPage() throws Exception {
        call(main.getWebFromIndex(0).mWebView, "bk_go_tabbar", "t1", "{\"index\":2,\"data\":\"x\"}");
        assertTrue(tab(2).isSelected());
        assertEquals(2, ((ViewPager) main.findViewById(R.id.view_pager)).getCurrentItem());
        // The data value reaches the chosen tab's page through tabbarDidSelected.
        assertEquals("javascript:tabbarDidSelected('x')", lastUrl(main.getWebFromIndex(2).mWebView));
    }
}
