package cn.fenrizo.tonganzufang;

import static cn.fenrizo.tonganzufang.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 11-17, 22-24: pages, pushed pages and their navigation. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {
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

    @Test
    public void newPageOpensPushedPageWithTitleAndBackCloses() throws Exception {
        call(main.getWebFromIndex(0).mWebView, "new_page", "cb1", "{\"url\":\"/android_asset/web/views/login.html\",\"title\":\"详情\"}");
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(BKWebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("file:///android_asset/web/views/login.html", intent.getStringExtra("path"));
        BKWebViewActivity page = startPage(intent.getStringExtra("path"), intent.getStringExtra("title"));
        assertEquals("详情", ((TextView) page.findViewById(R.id.navTitle)).getText().toString());
        assertEquals("file:///android_asset/web/views/login.html", lastUrl(webOf(page)));
        page.findViewById(R.id.navBack).performClick();
        assertTrue(page.isFinishing());
    }
}
