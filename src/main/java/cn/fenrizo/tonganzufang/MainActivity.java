/*
 * Runs the app's main screen: a four-tab ViewPager of BKBaseWebFragment pages loaded from bundled
 * asset HTML, plus a side drawer that shows a reused filter page. On start it registers itself in
 * BKApplication, builds the tabs, checks the stored token against the server and opens the login
 * page when that check fails, and on API level M and up asks for storage write permission when it
 * is missing, before BKTools.checkUpdate runs. Results from other activities, drawer pops and
 * filter submissions reach the pages as posted javascript: calls such as dataFromBack and
 * dataFromFilter, each payload passed through escapeJsString. The isDrawerModel flag decides
 * whether back presses and returned data go to the drawer's fragments or to the tab in front.
 */
package cn.fenrizo.tonganzufang;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import cn.fenrizo.tonganzufang.backFlow.BaseBackFlowActivity;
import cn.fenrizo.tonganzufang.entity.TabEntity;

import com.alibaba.fastjson.JSONObject;
import com.flyco.tablayout.CommonTabLayout;
import com.flyco.tablayout.listener.CustomTabEntity;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MainActivity extends BaseBackFlowActivity implements View.OnClickListener, BKBaseWebFragment.OnFragmentInteractionListener {

    private DrawerLayout mDrawerLayout;
    private CommonTabLayout mTabLayout;
    private ViewPager mViewPager;
    /**
     * mTitles, mIconSelectIds, mIconUnselectIds and paths are parallel arrays indexed by tab
     * position; initTabPages reads all four with the same index up to mTitles.length, so they must
     * keep the same length and order.
     */
    private String[] mTitles = {"首页", "找房", "政策法规", "我的"};
    private int[] mIconSelectIds = {
            R.drawable.icon_home_s, R.drawable.icon_search_s, R.drawable.icon_news_s, R.drawable.icon_me_s};
    private int[] mIconUnselectIds = {
            R.drawable.icon_home_un, R.drawable.icon_search_un, R.drawable.icon_news_un,R.drawable.icon_me_un};
    private FrameLayout mDrawerContent;

    private ArrayList<Fragment> mFragments = new ArrayList<>();
    private ArrayList<CustomTabEntity> mTabEntities = new ArrayList<>();
    /**
     * Base folder of the bundled web pages; each entry of paths appends a page under it, and
     * getWebForPath matches callers' paths against these full strings.
     */
    private String b_path = "file:///android_asset/web/views/";
    private String[] paths = {b_path+"tenement/index/index.html" , b_path+"tenement/find_house/housing/index.html" , b_path+"tenement/policy/index.html",b_path+"tenement/mine/index.html"};
    /**
     * Counts how often the "mine" tab (index 3) has been selected; the first selection only
     * increments it, and each later one posts checkLogin() to that page.
     */
    private int mineViewCount = 0;

    /**
     * When true, back presses and RES_GO_BACK results target the drawer's fragments instead of the
     * current tab; the drawer listener and filterSubmit set it back to false.
     */
    public Boolean isDrawerModel =false;
    /**
     * Created on the first openFilterPage call and reused afterwards, so the path and title of
     * later calls are not applied.
     */
    private BKBaseWebFragment filterFragment=null;

    public IWXAPI msgApi =null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getSupportActionBar().hide();
        // Stores this activity on the application singleton so other classes can reach its public
        // methods, such as loginSuccess or filterSubmit.
        BKApplication.getInstance().mainActivity = this;
        initTabPages();
        // The token check is asynchronous; its success path calls initTabPages again, which then
        // returns at once because the tabs were built on the line above.
        checkTokenValid();

        //android6.0之后的权限管理
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Request code 123 ties this request to onRequestPermissionsResult; in every branch
            // checkUpdate runs exactly once, either right here or after the user answers the
            // dialog.
            int checkSelfPermission = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
            if (checkSelfPermission != PackageManager.PERMISSION_GRANTED) {
                // When a rationale should be shown (the user denied before), the request is made again.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                    Log.d("xs","=========g=============");
                    ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 123);
                } else {
                    //权限请求
                    ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 123);
                }
            } else {
                BKTools.checkUpdate(MainActivity.this);
            }
        }else{
            BKTools.checkUpdate(MainActivity.this);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 123:
                // A denial, or an empty result when the dialog is dismissed, clears
                // hasWritePermission; the update check runs in both cases.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    BKApplication.getInstance().hasWritePermission = false;
                }
                BKTools.checkUpdate(MainActivity.this);
                break;

            default:
                break;
        }

    }

    private void initTabPages() {
        // mDrawerLayout is assigned only further down in this method, so it doubles as a
        // built-once flag and repeated calls do nothing.
        if (mDrawerLayout != null)
            return;
        for (int i = 0; i < mTitles.length; i++) {
            mTabEntities.add(new TabEntity(mTitles[i], mIconSelectIds[i], mIconUnselectIds[i]));

            BKBaseWebFragment webFragment = new BKBaseWebFragment();
            webFragment.path = paths[i];
            webFragment.title = mTitles[i];
            // This value is only provisional: MyPagerAdapter.getItem sets showMenuBtn to false
            // when the pager first creates the page.
            webFragment.showMenuBtn = true;
            mFragments.add(webFragment);
        }

        mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawerContent = findViewById(R.id.drawer_content);

        mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
                // Any close, whether by swipe, closeDrawer or closeDrawers, leaves drawer mode
                // here.
                isDrawerModel = false;
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });

        mTabLayout = findViewById(R.id.tab_layout);
        mViewPager = findViewById(R.id.view_pager);
        mViewPager.setAdapter(new MyPagerAdapter(getSupportFragmentManager()));
        // Keeps all four pages alive, so results for tab 3 find its WebView before it was shown.
        mViewPager.setOffscreenPageLimit(3);
        initTabLayout();
    }

    private void initTabLayout() {
        mTabLayout.setTabData(mTabEntities);
        mTabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(final int position) {
                mViewPager.setCurrentItem(position);
                // Example: first tap on tab 3 finds mineViewCount 0, skips checkLogin and makes it
                // 1; the second tap finds 1 and posts checkLogin().
                if (position == 3) {

                    if (mineViewCount > 0) {
                        // post queues the call on the WebView's UI thread; the runnable looks the
                        // fragment up again by index 3 when it runs.
                        getWebFromIndex(position).mWebView.post(new Runnable() {
                            @Override
                            public void run() {
                                getWebFromIndex(3).mWebView.loadUrl("javascript:checkLogin()");
                            }
                        });
                    }
                    mineViewCount++;
                }
            }

            @Override
            public void onTabReselect(int position) {
            }
        });

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mTabLayout.setCurrentTab(position);
            }

            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        mViewPager.setCurrentItem(0);

    }

    @Override
    public void onClick(View v) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Switches on resultCode, not requestCode. RES_GO_BACK sends the returned params to the
        // top-most fragment, and RES_LOGIN_SUCCESS sends them to the "mine" tab.
        switch (resultCode) {
            case BKTools.RES_GO_BACK:
                if(data !=null){
                    final String decode = Uri.decode(data.getStringExtra("params"));
                    // getTopWeb is evaluated again inside the runnable, so if isDrawerModel
                    // changes before it runs the data goes to the page that is top-most at that
                    // moment.
                    getTopWeb().mWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            // Example: params decoding to it's becomes
                            // javascript:dataFromBack('it\'s'), so the quote cannot end the JS
                            // string literal.
                            getTopWeb().mWebView.loadUrl("javascript:dataFromBack('"+escapeJsString(decode)+"')");
                        }
                    });
                }
                break;
            case BKTools.RES_LOGIN_SUCCESS:
                if(data !=null) {
                    final String decode = Uri.decode(data.getStringExtra("params"));
                    getWebFromIndex(3).mWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            getWebFromIndex(3).mWebView.loadUrl("javascript:dataFromBack('" + escapeJsString(decode) + "')");
                        }
                    });
                }
                break;
            default:
                break;
        }

        // Picker results are told apart by requestCode CHOOSE_REQUEST. Only the first selected
        // item is uploaded.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case PictureConfig.CHOOSE_REQUEST:
                    // 图片、视频、音频选择结果回调
                    List<LocalMedia> selectList = PictureSelector.obtainMultipleResult(data);
                    LocalMedia media = selectList.get(0);
                    Log.d("xs1","=========getPath:"+media.getPath());
                    BKTools.uploadImage(MainActivity.this,media.getPath());
                    break;
            }
        }
    }

    /**
     * Shows the loading overlay, then posts to the user-detail endpoint with the saved token as a
     * Bearer header and caching off. Only a JSON body whose status equals "success" counts as
     * logged in; any other status, a body that fails to parse or a network error opens the login
     * page, and both callbacks remove the overlay first.
     */
    private void checkTokenValid() {
        BKTools.showLoading(this);
        String token = BKTools.getToken(MainActivity.this);
        OkGo.<String>post(BKTools.ROOT_URL + BKTools.URL_USER_DETAIL)
                .tag(this)
                .cacheKey("cachKey")
                .headers("Authorization", "Bearer " + token)
                .cacheMode(CacheMode.NO_CACHE)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        BKTools.removeLoading(MainActivity.this);
                        try {
                            JSONObject jb = JSONObject.parseObject(response.body());
                            // A body without a status field gives null here, and the resulting
                            // NullPointerException is caught below, which also leads to showLogin.
                            if (!jb.getString("status").equals("success")) {
                                showLogin();
                            } else {
                                loginSuccess();
                            }
                        } catch (Exception e) {
                            showLogin();
                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        Log.d("xs", "error");
                        BKTools.removeLoading(MainActivity.this);
                        showLogin();
                    }
                });

    }

    /**
     * Starts the login page in a separate BKWebViewActivity with startActivity, not for a result,
     * so this activity stays underneath it.
     */
    private void showLogin() {
        Intent intent = new Intent(this, BKWebViewActivity.class);
        intent.putExtra("path", "file:///android_asset/web/views/login.html");
        intent.putExtra("title", "登录");
        startActivity(intent);
    }


    /**
     * Hands out the fragments already stored in mFragments instead of building new ones.
     * FragmentPagerAdapter calls getItem only when no fragment for a position is attached yet, so
     * this setup runs once per page on its first creation.
     */
    private class MyPagerAdapter extends FragmentPagerAdapter {
        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTitles[position];
        }

        @Override
        public Fragment getItem(int position) {

            BKBaseWebFragment webFragment = (BKBaseWebFragment)mFragments.get(position);
            webFragment.path = paths[position];
            webFragment.title = mTitles[position];
            // Every tab page ends with the menu button hidden; pages 0 and 3 also have their
            // navigation bar hidden.
            webFragment.showMenuBtn = false;
            webFragment.loadURL();
            if(position==0 || position==3){
                webFragment.navigationVisible(false);
            }

            return webFragment;
        }
    }

    /**
     * Places the cached filter fragment into drawer_content with replace and opens the drawer; the
     * path and title arguments are only set when the fragment is first created.
     */
    public void openFilterPage(String path,String title){

        if(filterFragment == null){
            BKBaseWebFragment  fragment = new BKBaseWebFragment();
            Bundle arguments = new Bundle();
            arguments.putString("path", path);
            arguments.putString("title", title);
            fragment.setArguments(arguments);
            filterFragment =fragment;
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.drawer_content,filterFragment).commit();
        mDrawerLayout.openDrawer(mDrawerContent);
    }

    /**
     * Runs the script on whichever tab page the pager currently shows; the overload below picks
     * the page by path instead.
     */
    public void executeJS(String js){
        ((BKBaseWebFragment)mFragments.get(mViewPager.getCurrentItem())).executeJS(js);
    }

    /**
     * Resolves the page through getWebForPath, so the path must match a tab path or the path of a
     * fragment held by the fragment manager.
     */
    public void navigationVisible(boolean v,String path ){
        BKBaseWebFragment webForPath = getWebForPath(path);
        webForPath.navigationVisible(v);
    }


    public void executeJS(String js,String path){
        BKBaseWebFragment webForPath = getWebForPath(path);
        webForPath.executeJS(js);
    }

    public BKBaseWebFragment getCurrentWeb(){
        return (BKBaseWebFragment)mFragments.get(mViewPager.getCurrentItem());
    }

    /**
     * Picks the page that should receive data coming back from another screen.
     */
    public BKBaseWebFragment getTopWeb(){
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // In drawer mode the last fragment (the drawer's page) is top-most; otherwise the page of
        // the tab in front is, since the pager keeps all four tab pages added.
        return isDrawerModel ? (BKBaseWebFragment)fragments.get(fragments.size()-1) : getCurrentWeb();
    }

    /**
     * Returns the second-to-last fragment in the fragment manager's list, or null when fewer than
     * two exist; drawerPopFragment uses it to reach the page beneath the one being removed.
     */
    public BKBaseWebFragment getLastTwoWeb(){
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if(fragments.size()<2){
            return null;
        }else{
            return (BKBaseWebFragment)fragments.get(fragments.size()-2);
        }
    }


    /**
     * Tab paths are checked first and then every fragment in the manager, each cast to
     * BKBaseWebFragment. In both loops a later match overwrites an earlier one, so the last match
     * wins, and null is returned when nothing matches.
     */
    public BKBaseWebFragment getWebForPath(String path){
        BKBaseWebFragment baseFragment = null;
        for (int i = 0;i < paths.length;i++){
            if(paths[i].equals(path)){
                baseFragment = (BKBaseWebFragment) mFragments.get(i);
            }
        }


        if(baseFragment ==null){
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            for (int i =0;i<fragments.size();i++){
                BKBaseWebFragment web = (BKBaseWebFragment)fragments.get(i);
                if(web.path.equals(path)){
                    baseFragment =web;
                }
            }
        }
        return baseFragment;
    }

    public BKBaseWebFragment getWebFromIndex(int index){
        return (BKBaseWebFragment) mFragments.get(index);
    }

    Random mRandom = new Random();

    /**
     * Counts fragments flagged isDrawer. In drawer mode, with none the drawer closes, which also
     * clears isDrawerModel through the listener, and otherwise the last added fragment is removed.
     * Outside drawer mode the back stack is popped when it has entries, else exit() runs.
     */
    @Override
    public void onBackPressed() {

        FragmentManager supportFragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = supportFragmentManager.beginTransaction();
        List<Fragment> fragments = supportFragmentManager.getFragments();
        int count=0;
        for (int i=0;i<fragments.size();i++){
            BKBaseWebFragment el = (BKBaseWebFragment)fragments.get(i);
            if(el.isDrawer){
                count++;
            }
        }

        if(isDrawerModel) {
            if(count<1){
                mDrawerLayout.closeDrawer(mDrawerContent);
            }else{
                // The top-most drawer page is taken to be the last entry of getFragments.
                ft.remove(fragments.get(fragments.size()-1)).commit();
            }
        }else{
            if (supportFragmentManager.getBackStackEntryCount() > 0) {
                supportFragmentManager.popBackStack();
            } else {
                exit();
            }
        }

    }

    //退出时间
    private long mExitTime;

    /**
     * Double-press to quit: since mExitTime starts at 0, the first press always shows the toast.
     * Example: a press at 5000 ms shows it and stores 5000; a press at 5800 ms gives 800, not
     * above 1000, so the activity finishes and the process ends; a press at 6200 ms instead gives
     * 1200 and shows the toast again.
     */
    public void exit() {
        if ((System.currentTimeMillis() - mExitTime) > 1000) {
            Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
            mExitTime = System.currentTimeMillis();
        } else {
            finish();
            System.exit(0);
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    /**
     * Sends the returned params to the page beneath the top one, then removes the top fragment;
     * the removal happens even when data is null.
     */
    public void drawerPopFragment(Intent data) {
         if (data !=null){
            final String decode = Uri.decode(data.getStringExtra("params"));
                getLastTwoWeb().mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        getLastTwoWeb().mWebView.loadUrl("javascript:dataFromBack('"+escapeJsString(decode)+"')");
                    }
                });
        }

        FragmentManager supportFragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = supportFragmentManager.beginTransaction();
        List<Fragment> fragments = supportFragmentManager.getFragments();

        ft.remove(fragments.get(fragments.size()-1)).commit();
    }

    /**
     * Closes the drawer, clears drawer mode without waiting for the close callback, and hands the
     * filter JSON to the current tab page through dataFromFilter.
     */
    public void filterSubmit(JSONObject value){
        mDrawerLayout.closeDrawers();
        isDrawerModel =false;
        executeJS("javascript:dataFromFilter('"+escapeJsString(value.toJSONString())+"')");
    }

    static String escapeJsString(String s) {
        String text = String.valueOf(s);
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '%': sb.append("\\u0025"); break;
                case '<': sb.append("\\u003C"); break;
                case '>': sb.append("\\u003E"); break;
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04X", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    /**
     * Does nothing until initTabLayout has run; otherwise it moves both the pager and the tab
     * strip to the index.
     */
    public void setCurrentTab(int index){
        if(mTabLayout != null){
            mViewPager.setCurrentItem(index);
            mTabLayout.setCurrentTab(index);
        }
    }

    /**
     * Runs initTabPages on the UI thread because the OkGo callback may call it from elsewhere;
     * once the tabs exist, as they do after onCreate, the call returns at once.
     */
    public void loginSuccess(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initTabPages();
            }
        });
    }
}
