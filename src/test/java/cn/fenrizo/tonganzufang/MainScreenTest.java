package cn.fenrizo.tonganzufang;

import static cn.fenrizo.tonganzufang.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        assertEquals(R.drawable.icon_home_s, shadowOf(((ImageView) tab(0).getChildAt(0)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.icon_search_un, shadowOf(((ImageView) tab(1).getChildAt(0)).getDrawable()).getCreatedFromResId());
        assertEquals("file:///android_asset/web/views/tenement/index/index.html", lastUrl(main.getWebFromIndex(0).mWebView));
        assertEquals(View.GONE, main.getWebFromIndex(0).getView().findViewById(R.id.navigationLayout).getVisibility());
        BKBaseWebFragment find = main.getWebFromIndex(1);
        assertEquals(View.VISIBLE, find.getView().findViewById(R.id.navigationLayout).getVisibility());
        assertEquals("找房", ((TextView) find.getView().findViewById(R.id.navTitle)).getText().toString());
    }
}
