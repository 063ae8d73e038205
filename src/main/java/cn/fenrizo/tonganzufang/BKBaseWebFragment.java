/*
 * Shows one local or remote page in a WebView under a navigation bar, and exposes a BKJSInterface
 * to the page as NativeBridge. The path and title come from the fragment arguments. initView
 * builds the view once and starts loading through loadURL. The WebChromeClient keeps loadStatus in
 * step with progress, so repeated loadURL calls do not restart a load that is still running.
 * Native code pushes JavaScript into the page with executeJS, which posts the call onto the
 * WebView; onResume uses it to ask the page to refresh when a shared-preference flag is set. The
 * host activity must implement OnFragmentInteractionListener.
 */
package cn.fenrizo.tonganzufang;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fenrizo.tonganzufang.backFlow.BaseBackFlowFragment;
import cn.fenrizo.tonganzufang.component.BKNavRightButton;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class BKBaseWebFragment extends BaseBackFlowFragment implements View.OnClickListener {
    /**
     * Bundle keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_PATH = "path";
    private static final String ARG_TITLE = "title";
    public BKNavRightButton navLeftBtn;
    public BKNavRightButton navRightBtn;
    /**
     * Read only in initView, so it must be set before the view is first created to change whether
     * the menu button shows.
     */
    public Boolean showMenuBtn = false;
    private String mParam2;
    private TextView titleTV = null;
    public boolean isDrawer = false;
    public boolean loadComplete = false;
    /**
     * 0 until a load has reported progress, 1 while progress is below 100, 2 once it reaches 100;
     * loadURL will not start a new load while this is 1.
     */
    public int loadStatus = 0;
    private List<String> jsQueue = new ArrayList<String>();
    private String mParam1;
    private View view = null;
    public String path;
    public String title;
    /**
     * Remembered so that a navigationVisible call made before the view exists still takes effect
     * when initView runs.
     */
    private boolean nVisible = true;
    protected WebView mWebView;
    public BKJSInterface jsInterface;
    protected String bridgeJS;
    private DrawerLayout mDrawerLayout;
    private FrameLayout mDrawerContent;
    private OnFragmentInteractionListener mListener;
    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param path The page to show.
     * @param title The title of its navigation bar.
     * @return A new instance of fragment BKBaseWebFragment.
     */
    public static BKBaseWebFragment newInstance(String path, String title) {
        BKBaseWebFragment fragment = new BKBaseWebFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PATH, path);
        args.putString(ARG_TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }
    public BKBaseWebFragment() {
        // Required empty public constructor
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only non-empty argument values overwrite path and title, so values assigned to these
        // public fields beforehand survive empty arguments.
        if (getArguments() != null) {
            String url = getArguments().getString(ARG_PATH);
            if (url != null && url.length() > 0) {
                this.path = url;
            }
            String title = getArguments().getString(ARG_TITLE);
            if (title != null && title.length() > 0) {
                this.title = title;
            }
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // Reaches preferences through BKApplication's mainActivity, so that field must be set
        // before this fragment resumes.
        SharedPreferences sp = BKApplication.getInstance().mainActivity.getSharedPreferences(BKTools.APP_SHARED_NAME, Context.MODE_PRIVATE);
        String flag = sp.getString("need_update_page", "0");
        // The flag is reset to "0" before the page is called, so one write of "1" triggers exactly
        // one bk_update_page call, on the next resume of whichever fragment sees it first.
        if (flag != null && flag.equals("1")) {
            sp.edit().putString("need_update_page", "0").apply();
            executeJS("javascript:bk_update_page()");
        }
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is cached, so initView, and with it the first page load, runs only
        // once per fragment instance even when the view is requested again.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_bkbase_web, container, false);
            initView(view);
        }
        ViewGroup parent = (ViewGroup) view.getParent();
        // A View can have only one parent, so the cached view is detached from its old container
        // before being returned for reuse; adding it again would otherwise throw.
        if (parent != null) {
            parent.removeView(view);
        }
        return view;
    }
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a context that does not implement the listener fails at once with a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
    private void initView(View view) {
        this.titleTV = view.findViewById(R.id.navTitle);
        this.titleTV.setText(this.title);
        this.navRightBtn = view.findViewById(R.id.navRightItem);
        this.navRightBtn.setVisibility(View.GONE);
        this.navLeftBtn = view.findViewById(R.id.navLeftItem);
        // Visibility is decided here once; changing showMenuBtn later has no effect on an existing
        // view.
        if(showMenuBtn) {
            this.navLeftBtn.setVisibility(View.VISIBLE);
        } else {
            this.navLeftBtn.setVisibility(View.GONE);
        }
        this.navLeftBtn.setIcon(R.drawable.nav_menu);
        this.navLeftBtn.setOnClickListener(this);
        mWebView = view.findViewById(R.id.webview);
        mWebView.setVerticalScrollBarEnabled(true);
        mWebView.setInitialScale(100);// 初始加载时100%
        mWebView.setHorizontalScrollBarEnabled(false);
        // An interface assigned before the view is built is kept; otherwise one is created for the
        // current path.
        if (jsInterface == null) {
            jsInterface = new BKJSInterface(getActivity(), this.path);
        }
        // Page scripts reach the native side under the global name NativeBridge.
        mWebView.addJavascriptInterface(jsInterface, "NativeBridge");
        mWebView.requestFocus();
        DisplayMetrics metric = new DisplayMetrics();
        this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metric);
        //改造js
        try (InputStream fip = this.getActivity().getAssets().open("bridge.js")) {
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int len = 0;
            while (true) {
                len = fip.read(buffer);
                if (len <= 0) {
                    break;
                }
                baos.write(buffer, 0, len);
            }
            // ByteArrayOutputStream.toString decodes the bytes with the platform default charset.
            this.bridgeJS = baos.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        WebSettings webSettings = mWebView.getSettings();
        // JavaScript must be on for both the page and the NativeBridge interface to work.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDefaultTextEncodingName("utf-8");

        webSettings.setDomStorageEnabled(true);
        //设置缓存路径
        webSettings.setAppCachePath(this.getActivity().getApplicationContext().getCacheDir().getAbsolutePath());
        //支持文件读取
        webSettings.setAllowFileAccess(true);
        //开启应用程序缓存
        webSettings.setAppCacheEnabled(true);
        webSettings.setUseWideViewPort(true); //将图片调整到适合webview的大小
        webSettings.setLoadWithOverviewMode(true);// 缩放至屏幕的大小
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        mWebView.setWebChromeClient(new WebChromeClient() {
            //      web alert
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                //构建一个Builder来显示网页中的对话框
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("提示");
                builder.setMessage(message);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm(); //处理确认事件
                    }
                });
                // The dialog cannot be cancelled, so the OK button is the only way out, and it
                // always confirms the result; this lets the page's blocked alert call return.
                builder.setCancelable(false);
                builder.create().show();
                // Returning true tells the WebView that this client has handled the alert, so no
                // default dialog is shown.
                return true;
            }
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // For example, progress 60 sets loadStatus to 1 and progress 100 sets it to 2.
                if (newProgress == 100) {
                    loadStatus = 2;
                }
                if (newProgress < 100) {
                    loadStatus = 1;
                }
            }
            @Override
            public boolean onConsoleMessage(ConsoleMessage msg) {
                Log.d("xs", "==console:" + msg.message() + ",line:" + msg.lineNumber() + ",messageLevel:" + msg.messageLevel() + ",sourceID:" + msg.sourceId());
                return super.onConsoleMessage(msg);
            }
        });
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Once set, later loadURL calls return without reloading.
                loadComplete = true;
                if(jsQueue.size() > 0) {
                    for(int i=0; i< jsQueue.size(); i++) {
                        final String js = jsQueue.get(i);
                        executeJS(js);
                    }
                    jsQueue.clear();
                    Log.d("xs","=======jsQueue:" + jsQueue.size());
                }
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 应用自己的页面留在带桥的 WebView 里，站外链接交给系统的浏览器打开
                if (!url.startsWith("file:///android_asset/")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                }
                // Both branches return true, so this method takes over every navigation; asset
                // URLs are loaded again explicitly in this same WebView.
                view.loadUrl(url);
                return true;
            }
        });
        // Runs after every WebView setting and client is in place, so the first page already has
        // the bridge and the load tracking.
        loadURL();
        // These are looked up in the activity and are null if its layout has no such ids.
        mDrawerLayout = this.getActivity().findViewById(R.id.drawer_layout);
        mDrawerContent = this.getActivity().findViewById(R.id.drawer_content);
        this.navigationVisible(nVisible); //默认的情况
    }
    public void loadURL() {
        // Skips when a page has finished, when executeJS has run, or while a load is in progress.
        if (this.loadComplete || this.loadStatus == 1) {
            return;
        }
        Log.d("xs", "====loadURL:" + this.path + ", loadStatus:" + loadStatus);
        if (this.mWebView != null && this.path != null) {
            this.mWebView.stopLoading();
            if(this.path.contains("file://")) {
                this.mWebView.loadUrl(this.path);
            } else if (this.path.contains("http://") || this.path.contains("https://")) {
                this.mWebView.loadUrl(this.path);
            } else {
                this.mWebView.loadUrl("file://" + this.path);
            }
        }
    }
    public void navigationVisible(boolean visible) {
        this.nVisible = visible;
        // Before the view and WebView exist, only the stored value changes; initView applies it
        // later.
        if (this.view == null || this.mWebView == null) {
            return;
        }
        LinearLayout navLayout = this.view.findViewById(R.id.navigationLayout);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.mWebView.getLayoutParams();
        if (visible) {
            // The 57dp top margin keeps the page below the navigation bar; on a display with
            // density 2.0 that is 114 px.
            layoutParams.topMargin = BKTools.dip2px(this.getActivity(), 57);
            navLayout.setVisibility(View.VISIBLE);
        } else {
            layoutParams.topMargin = 0;
            navLayout.setVisibility(View.GONE);
        }
        this.mWebView.setLayoutParams(layoutParams);
    }
    public void executeJS(final String js) {
        // Marking the page complete here stops any later loadURL call from reloading over the page
        // that receives this script.
        this.loadComplete = true;
        // loadUrl is posted to the WebView, so this can be called from threads other than the UI
        // thread.
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl(js);
            }
        });
    }
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.navLeftItem) {
            // The left menu button opens the bundled user page in a new BKWebViewActivity.
            Intent intent = new Intent(BKBaseWebFragment.this.getContext(), BKWebViewActivity.class);
            intent.putExtra("path", "file:///android_asset/xuncha/views/user.html");
            intent.putExtra("title", "我");
            this.startActivity(intent);
        }
    }
    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
