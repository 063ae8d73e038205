/*
 * Shows one pushed web page: onCreate reads the "path" and "title" extras and shares one
 * BKJSInterface with the main page fragment. A filter page and the pages opened from it sit in an
 * end drawer, and isDrawerModel decides whether results and the back key go to the fragment
 * manager's last fragment or to the main page. The activity registers itself with TActivityManager
 * while resumed, and on destroy it unregisters and releases the JS interface.
 */
package cn.fenrizo.tonganzufang;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.TextView;

import cn.fenrizo.tonganzufang.backFlow.BaseBackFlowActivity;
import cn.fenrizo.tonganzufang.component.BKNavRightButton;

import com.alibaba.fastjson.JSONObject;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;

import java.util.List;

/**
 * A pushed page: a nav bar (back button, title, right button) over a BKBaseWebFragment showing the
 * "path" extra, and an end drawer for filter pages and the pages they open.
 */
public class BKWebViewActivity extends BaseBackFlowActivity implements BKBaseWebFragment.OnFragmentInteractionListener {
    public String path;
    public BKJSInterface jsInterface;
    public BKNavRightButton navRightBtn;
    /**
     * Reset here when the drawer closes or a filter is submitted; while true, getTopWeb and
     * onBackPressed treat the last listed fragment as the page in front.
     */
    public boolean isDrawerModel = false;
    private BKBaseWebFragment page;
    /**
     * Built on the first openFilterPage call and reused after that, so it keeps the first call's
     * path and title.
     */
    private BKBaseWebFragment filterFragment = null;
    private DrawerLayout mDrawerLayout;
    private View mDrawerContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bkweb_view);
        path = getIntent().getStringExtra("path");
        ((TextView) findViewById(R.id.navTitle)).setText(getIntent().getStringExtra("title"));
        navRightBtn = findViewById(R.id.navRightItem);
        findViewById(R.id.navBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mDrawerLayout = findViewById(R.id.drawer_layout_bkweb);
        mDrawerContent = findViewById(R.id.drawer_content_bkweb);
        // Covers the drawer being swiped shut, not only closed by filterSubmit or the back key.
        mDrawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerClosed(View drawerView) {
                isDrawerModel = false;
            }
        });
        jsInterface = new BKJSInterface(this, path);
        page = new BKBaseWebFragment();
        page.path = path;
        page.jsInterface = jsInterface;
        // The activity's own bar carries the title and back button, so the fragment's bar is
        // hidden.
        page.navigationVisible(false);
        getSupportFragmentManager().beginTransaction().add(R.id.page_content, page).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        TActivityManager.getInstance().setCurrentActivity(this);
    }

    @Override
    protected void onDestroy() {
        // Cleared only if still registered, so a page that registered after this one keeps its
        // place.
        if (TActivityManager.getInstance().currentActivity() == this) {
            TActivityManager.getInstance().setCurrentActivity(null);
        }
        jsInterface.unregisterWXPayRevicer();
        jsInterface.distoryIfNeed();
        super.onDestroy();
    }

    public void executeJS(String js) {
        page.executeJS(js);
    }

    public void navigationVisible(boolean visible) {
        findViewById(R.id.navigationLayout).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private BKBaseWebFragment getTopWeb() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // The cast assumes the last listed fragment is a BKBaseWebFragment.
        return isDrawerModel ? (BKBaseWebFragment) fragments.get(fragments.size() - 1) : page;
    }

    public void openFilterPage(String path, String title) {
        if (filterFragment == null) {
            filterFragment = new BKBaseWebFragment();
            Bundle arguments = new Bundle();
            arguments.putString("path", path);
            arguments.putString("title", title);
            filterFragment.setArguments(arguments);
        }
        // replace drops whatever the drawer held, including pages opened inside it.
        getSupportFragmentManager().beginTransaction().replace(R.id.drawer_content_bkweb, filterFragment).commit();
        mDrawerLayout.openDrawer(mDrawerContent);
    }

    public void filterSubmit(JSONObject value) {
        mDrawerLayout.closeDrawers();
        isDrawerModel = false;
        // Goes to the main page, not the drawer; the JSON is escaped so it can sit inside the
        // single-quoted JS string.
        executeJS("javascript:dataFromFilter('" + MainActivity.escapeJsString(value.toJSONString()) + "')");
    }

    /**
     * Removes the top drawer page and hands the data to the page below it.
     */
    public void drawerPopFragment(Intent data) {
        // Needs at least two listed fragments: the last one is removed and the one below it gets
        // the URL-decoded "params".
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (data != null) {
            String decode = Uri.decode(data.getStringExtra("params"));
            ((BKBaseWebFragment) fragments.get(fragments.size() - 2)).executeJS("javascript:dataFromBack('" + MainActivity.escapeJsString(decode) + "')");
        }
        getSupportFragmentManager().beginTransaction().remove(fragments.get(fragments.size() - 1)).commit();
    }

    @Override
    public void onBackPressed() {
        FragmentManager manager = getSupportFragmentManager();
        List<Fragment> fragments = manager.getFragments();
        // This cast runs before the drawer check, so the last fragment must be a BKBaseWebFragment
        // even when the back press only finishes the page.
        BKBaseWebFragment top = (BKBaseWebFragment) fragments.get(fragments.size() - 1);
        if (!isDrawerModel) {
            super.onBackPressed();
        } else if (top.isDrawer) {
            manager.beginTransaction().remove(top).commit();
        } else {
            mDrawerLayout.closeDrawer(mDrawerContent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super may pass the result down and finish this page through BaseBackFlowActivity;
        // isFinishing then skips the JS on a page that is going away.
        super.onActivityResult(requestCode, resultCode, data);
        if (isFinishing()) {
            return;
        }
        if ((resultCode == BKTools.RES_GO_BACK || resultCode == BKTools.RES_LOGIN_SUCCESS) && data != null) {
            String decode = Uri.decode(data.getStringExtra("params"));
            // In drawer mode the result goes to the drawer's top page rather than the main page.
            getTopWeb().executeJS("javascript:dataFromBack('" + MainActivity.escapeJsString(decode) + "')");
        }
        if (resultCode == RESULT_OK && requestCode == PictureConfig.CHOOSE_REQUEST) {
            // Only the first picked image is uploaded.
            BKTools.uploadImage(this, PictureSelector.obtainMultipleResult(data).get(0).getPath());
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }
}
