/*
 * Connects script running in a WebView with its native Android host. Pages call JsBridge with a
 * method name, a callback id and URL-encoded JSON parameters. JsBridge stores the callback id in
 * callbackMap under the method name plus path. It then either acts at once, or packs the
 * parameters and callback into a Message for BKJSHandler, which does view and dialog work on the
 * looper this object was built on. Results go back as a BKBridge.ResultCallBack script passed to
 * executeJS on the host activity, its top drawer fragment, or MainActivity's page for path.
 * Payment runs through getPayinfo, createReciver and wxPayComplete, linked by the stored order
 * number.
 */
package cn.fenrizo.tonganzufang;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import cn.fenrizo.tonganzufang.backFlow.BackFlow;
import cn.fenrizo.tonganzufang.component.BKNavRightButton;
import cn.fenrizo.tonganzufang.component.PhotoViewActivity;
import cn.fenrizo.tonganzufang.utils.PackManagerutils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.request.PostRequest;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tsongkha.spinnerdatepicker.DatePicker;
import com.tsongkha.spinnerdatepicker.DatePickerDialog;
import com.tsongkha.spinnerdatepicker.SpinnerDatePickerDialogBuilder;

import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each instance holds one host context and one path, both fixed by the constructor. The spinner,
 * location manager and payment receiver are its own mutable state.
 */
public class BKJSInterface {

    /**
     * The host. Casts throughout assume it is an Activity, and results reach scripts only when it
     * is a BKWebViewActivity or a MainActivity.
     */
    public Context context;

    /**
     * Spinner shown by show_loading. There is at most one at a time, because showing replaces any
     * existing one and hiding sets this back to null.
     */
    public KProgressHUD hud = null;

    /**
     * Page path appended to every method name to form callbackMap keys. It is also passed to
     * MainActivity so it can find the page that should run reply scripts.
     */
    public String path = null;

    /**
     * Parameters of the message being handled, overwritten at the start of each handleMessage.
     * Messages run one at a time on the looper, so each case reads its own call's values.
     */
    public JSONObject jsParse;

    /**
     * Maps method name plus path to callback id. It is synchronized because JsBridge writes it on
     * the bridge thread while handler cases and callbacks read it on the looper thread. Example:
     * method "show_alert", path P and id "7" give key "show_alertP" mapped to "7"; a later
     * show_alert call replaces "7".
     */
    public Map<String, String> callbackMap;

    /**
     * Values for Message.what. Each JsBridge case that posts work uses one, and handleMessage
     * switches on it, so they only need to be distinct.
     */
    private static final int HANDLER_SVP_SHOW = 0;
    private static final int HANDLER_SVP_HIDE = 1;

    private static final int HANDLER_FILTER_SHOW = 2;

    private static final int HANDLER_TAKE_PICTURE = 3;
    private static final int HANDLER_SHOW_ALERT = 4;
    private static final int HANDLER_ADD_RIGHT_BUTTON = 5;
    private static final int HANDLER_GET_SHARED_DATA = 6;
    private static final int HANDLER_SET_SHARED_DATA = 7;
    private static final int HANDLER_BK_GO_TABBAR = 8;
    private static final int HANDLER_BK_GO_LOGIN = 9;
    private static final int HANDLER_FILTER_SUBMIT = 10;
    private static final int HANDLER_DATE_TIME = 11;
    private static final int HANDLER_NAVIGATION_VISIBLE = 12;
    private static final int HANDLER_IS_LOGIN = 13;
    private static final int HANDLER_START_PAY = 14;
    private static final int HANDLER_RIGHT_BUTTON_HIDE = 15;
    private static final int HANDLER_RIGHT_BUTTON_SHOW = 16;
    private static final int HANDLER_SHOW_IMAGES = 17;
    private static final int HANDLER_SHOW_IMAGE = 18;

    /**
     * Stores host and path. callbackMap starts empty and is wrapped so both threads can use it.
     */
    public BKJSInterface(Context context, String path) {
        this.context = context;
        this.path = path;
        callbackMap = Collections.synchronizedMap(new HashMap<String, String>());
    }

    /**
     * Dismisses and drops the spinner if one is up, and does nothing otherwise, so repeated calls
     * are harmless. login_success calls it before finishing the activity.
     */
    public void distoryIfNeed() {
        if (hud != null) {
            hud.dismiss();
            hud = null;
        }
    }

    /**
     * Assigned only by getlocationGps, and only when location permission is granted.
     */
    private LocationManager locationManager = null;

    /**
     * Created during field initialization with Handler's no-argument constructor, so it is bound
     * to the looper of the thread that constructs this object. Messages posted from the bridge
     * thread run there.
     */
    @SuppressLint("HandlerLeak")
    private BKJSHandler handler = new BKJSHandler(this);

    /**
     * Static, holding the interface only through a weak reference, so queued messages do not keep
     * the interface (and through it the activity) strongly reachable.
     */
    static class BKJSHandler extends Handler {
        WeakReference<BKJSInterface> mInterface;

        BKJSHandler(BKJSInterface bkjs) {
            mInterface = new WeakReference<BKJSInterface>(bkjs);
        }

        @Override
        public void handleMessage(Message msg) {
            // The interface must still be strongly reachable elsewhere when the message is
            // handled, since the handler holds it only weakly.
            final BKJSInterface theInterface = mInterface.get();
            // msg.obj is the Object[] built in JsBridge: parsed parameters, the method-plus-path
            // key, and the callback id.
            Object[] call = (Object[]) msg.obj;
            theInterface.jsParse = (JSONObject) call[0];
            // Re-records this call's callback id before any case reads it back. The id used is
            // then the one that travelled with this message, even if a later call of the same
            // method already replaced the entry from the bridge thread.
            theInterface.callbackMap.put((String) call[1], (String) call[2]);
            switch (msg.what) {
                case HANDLER_SVP_SHOW:
                    // Dismisses any spinner still showing, so repeated show_loading calls leave a
                    // single one on screen.
                    if (theInterface.hud != null) {
                        theInterface.hud.dismiss();
                        theInterface.hud = null;
                    }
                    if (theInterface.context != null) {
                        // A dialog window cannot be shown for an activity that is finishing or
                        // destroyed. In that case the spinner is skipped and hud stays null.
                        if (!((Activity) theInterface.context).isDestroyed() && !((Activity) theInterface.context).isFinishing()) {
                            theInterface.hud = KProgressHUD.create(theInterface.context)
                                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
                            theInterface.hud.show();
                        }
                    }
                    break;
                case HANDLER_SVP_HIDE:
                    if (theInterface.hud != null) {
                        theInterface.hud.dismiss();
                        theInterface.hud = null;
                    }
                    break;
                case HANDLER_FILTER_SHOW:
                    // Both hosts open the filter page themselves from url and title. JsBridge set
                    // isDrawerModel on the host before posting this message.
                    String url = theInterface.jsParse.getString("url");
                    String btnname = theInterface.jsParse.getString("title");
                    if (theInterface.context instanceof BKWebViewActivity) {
                        ((BKWebViewActivity) theInterface.context).openFilterPage(url, btnname);
                    }
                    if (theInterface.context instanceof MainActivity) {
                        ((MainActivity) theInterface.context).openFilterPage(url, btnname);
                    }
                    break;
                case HANDLER_TAKE_PICTURE:
                    // The callback id goes into a static field because the picked image returns
                    // through the activity result for PictureConfig.CHOOSE_REQUEST, not through
                    // this handler. A second take_picture overwrites the pending id.
                    Activity activity = (Activity) theInterface.context;
                    BKTools.upload_callback_id = theInterface.callbackMap.get("take_picture" + theInterface.path);
                    // Opens the gallery for a single image, with cropping and scaling allowed.
                    PictureSelector.create(activity)
                            .openGallery(PictureMimeType.ofImage())
                            .selectionMode(PictureConfig.SINGLE)
                            .enableCrop(true)
                            .scaleEnabled(true)
                            .forResult(PictureConfig.CHOOSE_REQUEST);
                    break;
                case HANDLER_SHOW_ALERT:
                    // Read now and captured by the click listener, so a later tap still answers
                    // this alert's call. The reply value is an empty string.
                    final String callbackId = theInterface.callbackMap.get("show_alert" + theInterface.path);
                    String msgs = theInterface.jsParse.getString("msg");
                    AlertDialog alert = new AlertDialog.Builder(theInterface.context).setTitle("提示").setMessage(msgs)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String js = "javascript:BKBridge.ResultCallBack('" + callbackId + "','" + "" + "')";
                                    if (theInterface.context instanceof BKWebViewActivity) {
                                        // In drawer mode the visible page is the last fragment in
                                        // the fragment manager's list. The reply goes to that
                                        // fragment instead of the activity's own WebView.
                                        if (((BKWebViewActivity) theInterface.context).isDrawerModel) {
                                            BKBaseWebFragment web = (BKBaseWebFragment)
                                                    ((BKWebViewActivity) theInterface.context).getSupportFragmentManager()
                                                    .getFragments()
                                                    .get(((BKWebViewActivity) theInterface.context).getSupportFragmentManager().getFragments().size() - 1);
                                            web.executeJS(js);
                                        } else {
                                            ((BKWebViewActivity) theInterface.context).executeJS(js);
                                        }
                                    }
                                    // MainActivity chooses the page for path itself.
                                    if (theInterface.context instanceof MainActivity) {
                                        ((MainActivity) theInterface.context).executeJS(js, theInterface.path);
                                    }
                                }
                            }).create();
                    alert.show();
                    alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.BLACK);
                    break;
                case HANDLER_ADD_RIGHT_BUTTON:
                    BKNavRightButton navRightBtn = null;
                    // btn_name serves as the label and, when type is 1, as a drawable resource
                    // name. It is also the value sent back on each click.
                    final String iconName = theInterface.jsParse.getString("btn_name");
                    // getIntValue yields 0 when type is absent, which takes the text branch.
                    int type = theInterface.jsParse.getIntValue("type");
                    if (theInterface.context instanceof BKWebViewActivity) {
                        BKWebViewActivity act = (BKWebViewActivity) theInterface.context;
                        // In drawer mode the button belongs to the top fragment; otherwise the
                        // activity's own bar button is used.
                        if (act.isDrawerModel) {
                            BKBaseWebFragment bkwebf = (BKBaseWebFragment)
                                    act.getSupportFragmentManager().getFragments()
                                            .get(act.getSupportFragmentManager().getFragments().size() - 1);
                            navRightBtn = bkwebf.navRightBtn;
                        } else {
                            navRightBtn = act.navRightBtn;
                            act.navRightBtn.setVisibility(View.VISIBLE);
                        }
                    }
                    if (theInterface.context instanceof MainActivity) {
                        BKBaseWebFragment webf = ((MainActivity) theInterface.context).getWebForPath(theInterface.path);
                        navRightBtn = webf.navRightBtn;
                    }
                    // When no button was found (an unknown host type, or the fragment has none),
                    // return leaves handleMessage without setting a listener.
                    if (null == navRightBtn) {
                        return;
                    }
                    navRightBtn.setVisibility(View.VISIBLE);
                    if (type == 1) {
                        // The name is resolved to a drawable id through BKTools.getResId against
                        // R.drawable.
                        navRightBtn.setIcon(ContextCompat.getDrawable(theInterface.context, BKTools.getResId(iconName, R.drawable.class)));
                    } else {
                        navRightBtn.setText(iconName);
                    }
                    // Read when the button is set up and captured. Example: btn_name "share" makes
                    // each click run ResultCallBack with this call's id and 'share'.
                    final String callbackId1 = theInterface.callbackMap.get("navgation_add_btn_right" + theInterface.path);
                    navRightBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String js = "javascript:BKBridge.ResultCallBack('" + callbackId1 + "','" + iconName + "')";
                            if (theInterface.context instanceof BKWebViewActivity) {
                                if (((BKWebViewActivity) theInterface.context).isDrawerModel) {
                                    BKBaseWebFragment web = (BKBaseWebFragment)
                                            ((BKWebViewActivity) theInterface.context).getSupportFragmentManager()
                                                    .getFragments()
                                                    .get(((BKWebViewActivity) theInterface.context).getSupportFragmentManager().getFragments().size() - 1);
                                    web.executeJS(js);
                                } else {
                                    ((BKWebViewActivity) theInterface.context).executeJS(js);
                                }
                            }
                            if (theInterface.context instanceof MainActivity) {
                                ((MainActivity) theInterface.context).getWebForPath(theInterface.path).executeJS(js);
                            }
                        }
                    });
                    break;
                case HANDLER_GET_SHARED_DATA:
                    // The reply value comes from the app's shared preferences file, reached
                    // through the application's MainActivity. A missing key gives "".
                    String callbackIdgetd = theInterface.callbackMap.get("get_shared_data" + theInterface.path);
                    String keygetd = theInterface.jsParse.getString("key");
                    // The stored value passes through MainActivity.escapeJsString before it is
                    // placed inside the single-quoted script argument.
                    String jsgetd = "javascript:BKBridge.ResultCallBack('" + callbackIdgetd + "','" + MainActivity.escapeJsString(BKApplication.getInstance().mainActivity.getSharedPreferences(BKTools.APP_SHARED_NAME, Context.MODE_PRIVATE).getString(keygetd, "")) + "')";
                    if (theInterface.context instanceof BKWebViewActivity) {
                        BKWebViewActivity act = (BKWebViewActivity) theInterface.context;
                        if (act.isDrawerModel) {
                            BKBaseWebFragment bkwebf = (BKBaseWebFragment)
                                    act.getSupportFragmentManager().getFragments().get((act.getSupportFragmentManager().getFragments().size() - 1));
                            bkwebf.executeJS(jsgetd);
                        } else {
                            act.executeJS(jsgetd);
                        }
                    }
                    if (theInterface.context instanceof MainActivity) {
                        ((MainActivity) theInterface.context).executeJS(jsgetd, theInterface.path);
                    }
                    break;
                case HANDLER_SET_SHARED_DATA:
                    String keysetd = theInterface.jsParse.getString("key");
                    String valsetd = theInterface.jsParse.getString("value");
                    // apply() updates the in-memory preferences at once and writes to disk in the
                    // background, so a following get_shared_data already sees the new value.
                    BKApplication.getInstance().mainActivity.getSharedPreferences(BKTools.APP_SHARED_NAME, Context.MODE_PRIVATE)
                            .edit().putString(keysetd, valsetd).apply();
                    break;
                case HANDLER_BK_GO_TABBAR:
                    // Switches MainActivity to the tab at index, then runs tabbarDidSelected with
                    // the data string on that tab's page if one is returned.
                    BKApplication.getInstance().mainActivity.setCurrentTab(theInterface.jsParse.getInteger("index"));
                    final String js = "javascript:tabbarDidSelected('" + theInterface.jsParse.getString("data") + "')";
                    BKBaseWebFragment bkwebf = BKApplication.getInstance().mainActivity
                            .getWebFromIndex(theInterface.jsParse.getInteger("index"));
                    if (null != bkwebf) {
                        bkwebf.executeJS(js);
                    }
                    // The same script runs again 300 ms later, with the fragment looked up afresh
                    // by index, so a page returned only after the switch still receives it. A page
                    // found both times gets it twice. The delayed run is skipped when index is
                    // absent.
                    final Integer tabIndex = theInterface.jsParse.getInteger("index");
                    // A new Handler() binds to this same looper, so the delayed run happens on
                    // this thread.
                    Handler tabsHandler = new Handler();
                    tabsHandler.postDelayed(new Runnable() {
                        public void run() {
                            if (tabIndex != null) {
                                BKBaseWebFragment bkwebf = BKApplication.getInstance().mainActivity
                                        .getWebFromIndex(tabIndex);
                                if (null != bkwebf) {
                                    bkwebf.executeJS(js);
                                }
                            }
                        }
                    }, 300);
                    break;
                case HANDLER_BK_GO_LOGIN:
                    // Opens the login page unless the foreground activity is already a
                    // BKWebViewActivity whose path contains the login page, so repeated go_login
                    // calls do not stack login screens. With no foreground activity reported, it
                    // always opens.
                    Activity currentActivity = TActivityManager.getInstance().currentActivity();
                    if (currentActivity == null) {
                        Intent intentHandler = new Intent(theInterface.context, BKWebViewActivity.class);
                        intentHandler.putExtra("path", "file:///android_asset/web/views/login.html");
                        intentHandler.putExtra("title", "登录");
                        theInterface.context.startActivity(intentHandler);
                    } else {
                        if (!(currentActivity instanceof BKWebViewActivity)
                                || !((BKWebViewActivity) currentActivity).path.contains("web/views/login.html")) {
                            Intent intentHandler = new Intent(theInterface.context, BKWebViewActivity.class);
                            intentHandler.putExtra("path", "file:///android_asset/web/views/login.html");
                            intentHandler.putExtra("title", "登录");
                            theInterface.context.startActivity(intentHandler);
                        }
                    }
                    break;
                case HANDLER_FILTER_SUBMIT:
                    // Both hosts receive the whole parameter object to apply the filter.
                    if (theInterface.context instanceof BKWebViewActivity) {
                        ((BKWebViewActivity) theInterface.context).filterSubmit(theInterface.jsParse);
                    }
                    if (theInterface.context instanceof MainActivity) {
                        ((MainActivity) theInterface.context).filterSubmit(theInterface.jsParse);
                    }
                    break;
                case HANDLER_DATE_TIME:
                    // Each date string is split on "-" into year, month and day. All three parts
                    // must be present and numeric, or parseInt throws.
                    final String callbackId2 = theInterface.callbackMap.get("bk_date_time" + theInterface.path);
                    theInterface.jsParse.getIntValue("date_type");
                    String normalDate = theInterface.jsParse.getString("normal_date");
                    String min_date = theInterface.jsParse.getString("min_date");
                    String max_date = theInterface.jsParse.getString("max_date");
                    final SpinnerDatePickerDialogBuilder builder = new SpinnerDatePickerDialogBuilder();
                    builder.context(theInterface.context)
                            .callback(new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                    // Picker months are zero-based, so one is added back, without
                                    // zero padding. Picking the default from "Y-07-09" replies
                                    // "Y-7-9".
                                    String dateJS = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
                                    String js = "javascript:BKBridge.ResultCallBack('" + callbackId2 + "','" + dateJS + "')";
                                    if (theInterface.context instanceof BKWebViewActivity) {
                                        if (((BKWebViewActivity) theInterface.context).isDrawerModel) {
                                            BKBaseWebFragment web = (BKBaseWebFragment)
                                                    ((BKWebViewActivity) theInterface.context).getSupportFragmentManager()
                                                            .getFragments()
                                                            .get(((BKWebViewActivity) theInterface.context).getSupportFragmentManager().getFragments().size() - 1);
                                            web.executeJS(js);
                                        } else {
                                            ((BKWebViewActivity) theInterface.context).executeJS(js);
                                        }
                                    }
                                    if (theInterface.context instanceof MainActivity) {
                                        ((MainActivity) theInterface.context).executeJS(js, theInterface.path);
                                    }
                                }
                            }).spinnerTheme(R.style.NumberPickerStyle).showTitle(true)
                            .showDaySpinner(true);
                    // An empty or absent normal_date leaves the picker's own default date.
                    if (normalDate != null && normalDate.length() > 0) {
                        String[] dateS = normalDate.split("-");
                        // Subtracting one turns the script's month into the picker's zero-based
                        // month: "Y-07-09" gives defaultDate(Y, 6, 9). min_date and max_date are
                        // converted the same way.
                        builder.defaultDate(Integer.parseInt(dateS[0]), Integer.parseInt(dateS[1]) - 1, Integer.parseInt(dateS[2]));
                    }
                    if (min_date != null && min_date.length() > 0) {
                        String[] dateS = min_date.split("-");
                        builder.minDate(Integer.parseInt(dateS[0]), Integer.parseInt(dateS[1]) - 1, Integer.parseInt(dateS[2]));
                    }
                    if (max_date != null && max_date.length() > 0) {
                        String[] dateS = max_date.split("-");
                        builder.maxDate(Integer.parseInt(dateS[0]), Integer.parseInt(dateS[1]) - 1, Integer.parseInt(dateS[2]));
                    }
                    builder.build().show();
                    break;
                case HANDLER_NAVIGATION_VISIBLE:
                    // Only 1 shows the navigation bar. 0, an absent key (read as 0) and any other
                    // number hide it.
                    int visibInt = theInterface.jsParse.getIntValue("visible");
                    boolean visible = false;
                    if (visibInt == 1) {
                        visible = true;
                    }
                    if (theInterface.context instanceof BKWebViewActivity) {
                        ((BKWebViewActivity) theInterface.context).navigationVisible(visible);
                    }
                    if (theInterface.context instanceof MainActivity) {
                        ((MainActivity) theInterface.context).navigationVisible(visible, theInterface.path);
                    }
                    break;
                case HANDLER_IS_LOGIN:
                    // Logged in means a stored token that is non-null and non-empty; the reply is
                    // "1" or "0".
                    String token = BKTools.getToken(theInterface.context);
                    String isLogin = "0";
                    if (token != null && token.length() > 0) {
                        isLogin = "1";
                    }
                    String isLoginJS = "javascript:BKBridge.ResultCallBack('" + theInterface.callbackMap.get("bk_is_login" + theInterface.path) + "','" + isLogin + "')";
                    if (theInterface.context instanceof BKWebViewActivity) {
                        ((BKWebViewActivity) theInterface.context).executeJS(isLoginJS);
                    }
                    if (theInterface.context instanceof MainActivity) {
                        ((MainActivity) theInterface.context).executeJS(isLoginJS, theInterface.path);
                    }
                    break;
                case HANDLER_START_PAY:
                    // The order number sn drives the server request, and it is also what
                    // wxPayComplete reports later.
                    String sn = theInterface.jsParse.getString("sn");
                    theInterface.getPayinfo(sn);
                    break;
                case HANDLER_RIGHT_BUTTON_HIDE:
                    BKNavRightButton navRightBtn1 = null;
                    if (theInterface.context instanceof BKWebViewActivity) {
                        BKWebViewActivity act = (BKWebViewActivity) theInterface.context;
                        if (act.isDrawerModel) {
                            BKBaseWebFragment bkwebf1 = (BKBaseWebFragment)
                                    act.getSupportFragmentManager()
                                            .getFragments()
                                            .get(act.getSupportFragmentManager().getFragments()
                                                    .size() - 1);
                            navRightBtn1 = bkwebf1.navRightBtn;
                        } else {
                            navRightBtn1 = act.navRightBtn;
                            act.navRightBtn.setVisibility(View.VISIBLE);
                        }
                    }
                    if (theInterface.context instanceof MainActivity) {
                        BKBaseWebFragment webf = ((MainActivity) theInterface.context).getWebForPath(theInterface.path);
                        navRightBtn1 = webf.navRightBtn;
                    }
                    if (null == navRightBtn1) {
                        return;
                    }
                    // INVISIBLE hides the button but keeps its space in the bar, unlike GONE.
                    navRightBtn1.setVisibility(View.INVISIBLE);
                    break;
                case HANDLER_RIGHT_BUTTON_SHOW:
                    BKNavRightButton navRightBtn2 = null;
                    if (theInterface.context instanceof BKWebViewActivity) {
                        BKWebViewActivity act = (BKWebViewActivity) theInterface.context;
                        if (act.isDrawerModel) {
                            BKBaseWebFragment bkwebf1 = (BKBaseWebFragment)
                                    act.getSupportFragmentManager()
                                            .getFragments()
                                            .get(act.getSupportFragmentManager().getFragments()
                                                    .size() - 1);
                            navRightBtn2 = bkwebf1.navRightBtn;
                        } else {
                            navRightBtn2 = act.navRightBtn;
                            act.navRightBtn.setVisibility(View.VISIBLE);
                        }
                    }
                    if (theInterface.context instanceof MainActivity) {
                        BKBaseWebFragment webf = ((MainActivity) theInterface.context).getWebForPath(theInterface.path);
                        navRightBtn2 = webf.navRightBtn;
                    }
                    if (null == navRightBtn2) {
                        return;
                    }
                    navRightBtn2.setVisibility(View.VISIBLE);
                    break;
                case HANDLER_SHOW_IMAGES:
                    // Copies the JSON array into an ArrayList<String>, the form the intent extra
                    // carries. index picks the first image shown, and is 0 when absent.
                    JSONArray array = theInterface.jsParse.getJSONArray("images");
                    int index = theInterface.jsParse.getIntValue("index");
                    ArrayList<String> imgs = new ArrayList<String>();
                    for (int i = 0; i < array.size(); i++) {
                        imgs.add(array.getString(i));
                    }
                    theInterface.statPhotoViewActivity(imgs, index);
                    break;
                case HANDLER_SHOW_IMAGE:
                    // The single path is shown as a one-item list at position 0.
                    String img = theInterface.jsParse.getString("imagePath");
                    ArrayList<String> imgsList = new ArrayList<String>();
                    imgsList.add(img);
                    theInterface.statPhotoViewActivity(imgsList, 0);
                    break;
            }
        }
    }

    /**
     * Starts the photo viewer with the list and starting position, both stored as intent extras
     * under fixed names.
     */
    public void statPhotoViewActivity(ArrayList<String> photos, int index) {
        Intent intent = new Intent(context, PhotoViewActivity.class);
        // 当前点击的图片的索引
        intent.putExtra("currentPosition", index);
        // 所有图片资源
        intent.putExtra("imgPaths", photos);
        context.startActivity(intent);
    }

    /**
     * Callable from page script. getPayinfo also uses it to report a response it cannot process.
     */
    @JavascriptInterface
    public void showToast(String toast) {
        Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
    }

    /**
     * Entry point for every bridge call, invoked on the WebView's bridge thread rather than the
     * main thread. Work touching views is posted to handler; the remaining cases run here. A
     * method name with no case only records its callback id.
     */
    @JavascriptInterface
    public void JsBridge(String method, String callbackId, String params) throws JSONException {
        try {
            // Logs the decoded parameters. A decoding failure is swallowed so it never stops the
            // call.
            Log.d("xs", "==name:" + method + "，params：" + URLDecoder.decode(params, "utf-8") + "，callbaclid：" + callbackId + "，path:" + path);
        } catch (Exception ex) {

        }
        // Recorded before dispatch, so any case, handler message or later listener can look the id
        // up by method and path.
        callbackMap.put(method + path, callbackId);
        BKWebViewActivity currentWeb = null;
        MainActivity currentMain = null;
        if (context instanceof BKWebViewActivity) {
            currentWeb = (BKWebViewActivity) context;
        }
        if (context instanceof MainActivity) {
            currentMain = (MainActivity) context;
        }
        JSONObject jsParse = null;
        try {
            // Parameters arrive as URL-encoded JSON. Anything that fails to decode, or is not a
            // JSON object, leaves jsParse null, so methods whose case reads parameters need a
            // valid object.
            jsParse = (JSONObject) JSONObject.parse(Uri.decode(params));
        } catch (Exception ex) {

        }
        // 本次调用的参数和回调随消息交给主线程，连着几次调用时各自的消息不会读到后一次调用的数据
        Object[] call = {jsParse, method + path, callbackId};
        switch (method) {
            case "new_page":
                String url = jsParse.getString("url");
                String btnname = jsParse.getString("title");
                Intent intent = new Intent(context, BKWebViewActivity.class);
                if (url.contains("http://") || url.contains("https://")) {
                    intent.putExtra("path", url);
                } else {
                    intent.putExtra("path", "file://" + url);
                }
                intent.putExtra("title", btnname);
                if (currentWeb != null) {
                    if (!currentWeb.isDrawerModel) {
                        context.startActivity(intent);
                    } else {
                        BKBaseWebFragment newFragment = new BKBaseWebFragment();
                        newFragment.isDrawer = true;
                        Bundle bundle = new Bundle();
                        bundle.putString("path", url);
                        bundle.putString("title", btnname);
                        newFragment.setArguments(bundle);
                        android.support.v4.app.FragmentTransaction fragmentTransaction = currentWeb.getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.setCustomAnimations(R.anim.right_in, R.anim.left_out, R.anim.left_in, R.anim.right_out);
                        fragmentTransaction.add(R.id.drawer_content_bkweb, newFragment);
                        fragmentTransaction.commit();
                    }
                }
                // A MainActivity host always opens a new activity.
                if (currentMain != null) {
                    context.startActivity(intent);
                }
                break;
            case "show_loading":
                Message message = new Message();
                message.what = HANDLER_SVP_SHOW;
                message.obj = call;
                handler.sendMessage(message);
                break;
            case "remove_loading":
                Message message2 = new Message();
                message2.what = HANDLER_SVP_HIDE;
                message2.obj = call;
                handler.sendMessage(message2);
                break;
            case "filter_page":
                // Drawer mode is switched on here, before the message is posted, so it is already
                // set for any bridge call that arrives before the handler opens the page.
                if (currentWeb != null) {
                    currentWeb.isDrawerModel = true;
                }
                if (currentMain != null) {
                    currentMain.isDrawerModel = true;
                }
                Message message3 = new Message();
                message3.what = HANDLER_FILTER_SHOW;
                message3.obj = call;
                handler.sendMessage(message3);
                break;
            case "filter_submit":
                Message message10 = new Message();
                message10.what = HANDLER_FILTER_SUBMIT;
                message10.obj = call;
                handler.sendMessage(message10);
                break;
            case "take_picture":
                Message message4 = new Message();
                message4.what = HANDLER_TAKE_PICTURE;
                message4.obj = call;
                handler.sendMessage(message4);
                break;
            case "show_alert":
                Message message5 = new Message();
                message5.what = HANDLER_SHOW_ALERT;
                message5.obj = call;
                handler.sendMessage(message5);
                break;
            case "navgation_add_btn_right":
                Message message6 = new Message();
                message6.what = HANDLER_ADD_RIGHT_BUTTON;
                message6.obj = call;
                handler.sendMessage(message6);
                break;
            case "bk_navright_hide":
                Message message15 = new Message();
                message15.what = HANDLER_RIGHT_BUTTON_HIDE;
                message15.obj = call;
                handler.sendMessage(message15);
                break;
            case "bk_navright_show":
                Message message16 = new Message();
                message16.what = HANDLER_RIGHT_BUTTON_SHOW;
                message16.obj = call;
                handler.sendMessage(message16);
                break;
            case "clear_token":
                // Putting null removes the key from preferences, so later token reads find it
                // absent.
                BKApplication.getInstance().mainActivity.getSharedPreferences(BKTools.APP_SHARED_NAME, Context.MODE_PRIVATE)
                        .edit().putString("token", null).apply();
                break;
            case "logout":
                BKApplication.getInstance().mainActivity.getSharedPreferences(BKTools.APP_SHARED_NAME, Context.MODE_PRIVATE)
                        .edit().putString("token", null).apply();
                // After removing the token, opens the login page in a new BKWebViewActivity,
                // without the foreground check that go_login makes.
                Intent intentLogout = new Intent(context, BKWebViewActivity.class);
                intentLogout.putExtra("path", "file:///android_asset/web/views/login.html");
                intentLogout.putExtra("title", "登录");
                context.startActivity(intentLogout);
                break;
            case "get_shared_data":
                Message message7 = new Message();
                message7.what = HANDLER_GET_SHARED_DATA;
                message7.obj = call;
                handler.sendMessage(message7);
                break;
            case "set_shared_data":
                Message message8 = new Message();
                message8.what = HANDLER_SET_SHARED_DATA;
                message8.obj = call;
                handler.sendMessage(message8);
                break;
            case "clear_shared_data":
                // Removes the preference named by the script's key, the same way the token is
                // removed.
                String key = jsParse.getString("key");
                BKApplication.getInstance().mainActivity.getSharedPreferences(BKTools.APP_SHARED_NAME, Context.MODE_PRIVATE)
                        .edit().putString(key, null).apply();
                break;
            case "login_success":
                // Requires a data object holding token in the parameters. BKTools.setToken stores
                // it before the host reacts.
                String token = jsParse.getJSONObject("data").getString("token");
                BKTools.setToken(token, context);
                JSONObject params2 = new JSONObject();
                params2.put("loginSuccess", "1");
                // A BKWebViewActivity host returns RES_LOGIN_SUCCESS with {"loginSuccess":"1"} to
                // its caller, dismisses its spinner and finishes. In MainActivity only the token
                // is stored.
                if (currentWeb != null) {
                    Intent intentJS = new Intent();
                    intentJS.putExtra("params", params2.toJSONString());
                    currentWeb.setResult(BKTools.RES_LOGIN_SUCCESS, intentJS);
                    currentWeb.jsInterface.distoryIfNeed();
                    currentWeb.finish();
                }
                break;
            case "mine_back":
                if (currentWeb != null) {
                    currentWeb.finish();
                }
                break;
            case "go_back":
                // backLevel reads as 0 when absent. The whole parameter object, not just data,
                // becomes the params extra, and only when data is non-empty.
                int backLevel = jsParse.getIntValue("backLevel");
                String backData = jsParse.getString("data");
                Intent intentBack = new Intent();
                if (backData != null && backData.length() > 0) {
                    intentBack.putExtra("params", jsParse.toJSONString());
                }
                // In drawer mode the host's drawerPopFragment receives the intent instead of the
                // activity finishing.
                if (currentMain != null && currentMain.isDrawerModel) {
                    currentMain.drawerPopFragment(intentBack);
                }
                if (currentWeb != null) {
                    if (currentWeb.isDrawerModel) {
                        currentWeb.drawerPopFragment(intentBack);
                    } else {
                        // The result is set before leaving, so the caller receives RES_GO_BACK. A
                        // positive level is handed to BackFlow.request; otherwise only this
                        // activity finishes.
                        currentWeb.setResult(BKTools.RES_GO_BACK, intentBack);
                        if (backLevel > 0) {
                            BackFlow.request(currentWeb, backLevel);
                        } else {
                            currentWeb.finish();
                        }
                    }
                }
                break;
            case "bk_go_tabbar":
                Message message9 = new Message();
                message9.what = HANDLER_BK_GO_TABBAR;
                message9.obj = call;
                handler.sendMessage(message9);
                break;
            case "get_token":
                // An absent token is replied as an empty string.
                String tokenJS = BKTools.getToken(context);
                if (tokenJS == null) {
                    tokenJS = "";
                }
                // Example: id "5" and token T give javascript:BKBridge.ResultCallBack('5','T').
                String jsGetToken = "javascript:BKBridge.ResultCallBack('" + callbackMap.get("get_token" + path) + "','" + tokenJS + "')";
                if (context instanceof BKWebViewActivity) {
                    BKWebViewActivity act = (BKWebViewActivity) context;
                    if (act.isDrawerModel) {
                        BKBaseWebFragment bkwebf = (BKBaseWebFragment)
                                act.getSupportFragmentManager().getFragments().get((act.getSupportFragmentManager().getFragments().size() - 1));
                        bkwebf.executeJS(jsGetToken);
                    } else {
                        act.executeJS(jsGetToken);
                    }
                }
                if (context instanceof MainActivity) {
                    ((MainActivity) context).executeJS(jsGetToken, path);
                }
                break;
            case "bk_get_location":
                getlocationGps();
                break;
            case "bk_print":
                try {
                    Log.d("xsb", URLDecoder.decode(params, "utf-8"));
                } catch (Exception ex) {
                }
                break;
            case "go_login":
                Message message11 = new Message();
                message11.what = HANDLER_BK_GO_LOGIN;
                message11.obj = call;
                handler.sendMessage(message11);
                break;
            case "bk_date_time":
                Message message12 = new Message();
                message12.what = HANDLER_DATE_TIME;
                message12.obj = call;
                handler.sendMessage(message12);
                break;
            case "bk_set_navigation_visible":
                Message message13 = new Message();
                message13.what = HANDLER_NAVIGATION_VISIBLE;
                message13.obj = call;
                handler.sendMessage(message13);
                break;
            case "bk_is_login":
                Message message14 = new Message();
                message14.what = HANDLER_IS_LOGIN;
                message14.obj = call;
                handler.sendMessage(message14);
                break;
            case "bk_get_appversion":
                // Version name of the installed app, read through the host activity's Application.
                String version = PackManagerutils.getVersionName(((Activity) context).getApplication());
                String jsVersion = "javascript:BKBridge.ResultCallBack('" + callbackMap.get("bk_get_appversion" + path) + "','" + version + "')";
                if (context instanceof BKWebViewActivity) {
                    BKWebViewActivity act = (BKWebViewActivity) context;
                    if (act.isDrawerModel) {
                        BKBaseWebFragment bkwebf = (BKBaseWebFragment)
                                act.getSupportFragmentManager()
                                        .getFragments()
                                        .get(act.getSupportFragmentManager().getFragments().size() - 1);
                        bkwebf.executeJS(jsVersion);
                    } else {
                        act.executeJS(jsVersion);
                    }
                }
                if (context instanceof MainActivity) {
                    ((MainActivity) context).executeJS(jsVersion, path);
                }
                break;
            case "bk_start_pay":
                Message message17 = new Message();
                message17.what = HANDLER_START_PAY;
                message17.obj = call;
                handler.sendMessage(message17);
                break;
            case "bk_hide_keyboard":
                // Hiding the keyboard needs a window token from the focused view. When nothing has
                // focus, nothing happens.
                View view = ((Activity) context).getCurrentFocus();
                if (null != view) {
                    InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                break;
            case "show_images":
                Message message18 = new Message();
                message18.what = HANDLER_SHOW_IMAGES;
                message18.obj = call;
                handler.sendMessage(message18);
                break;
            case "show_image":
                Message message19 = new Message();
                message19.what = HANDLER_SHOW_IMAGE;
                message19.obj = call;
                handler.sendMessage(message19);
                break;
        }
    }

    /**
     * Only logs each fix it receives, including its longitude.
     */
    public LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Log.d("xx", "location:" + location + ",==" + location.getLongitude());
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

        }
    };

    /**
     * Without fine-location permission it returns without replying. With it, it uses the last
     * known fixes of enabled providers and does not wait for a new fix.
     */
    private void getlocationGps() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            List<String> providers = locationManager.getProviders(true);
            Location location = null;
            for (String provider : providers) {
                Location l = locationManager.getLastKnownLocation(provider);
                if (l == null) {
                    continue;
                }
                // getAccuracy is a radius in metres, so the smaller one wins: given fixes of 20 m
                // and 500 m, the 20 m fix is kept. Providers with no stored fix are skipped.
                if (location == null || l.getAccuracy() < location.getAccuracy()) {
                    location = l;
                }
            }
            String jsLocalCallback = callbackMap.get("bk_get_location" + path);
            // The reply defaults to "0,0" when no provider had a fix. Otherwise it is
            // "longitude,latitude", longitude first.
            String jsLocal = "javascript:BKBridge.ResultCallBack('" + jsLocalCallback + "','0,0')";
            if (location != null) {
                String loc = location.getLongitude() + "," + location.getLatitude();
                jsLocal = "javascript:BKBridge.ResultCallBack('" + jsLocalCallback + "','" + loc + "')";
            }
            // The reply goes to the activity itself, or to MainActivity's page for path.
            if (context instanceof BKWebViewActivity) {
                ((BKWebViewActivity) context).executeJS(jsLocal);
            }
            if (context instanceof MainActivity) {
                ((MainActivity) context).executeJS(jsLocal, path);
            }
        }
    }

    /**
     * Requests payment parameters for order sn from the server, then hands them to the WeChat SDK.
     * Completion is reported to the page later by wxPayComplete.
     */
    public void getPayinfo(String sn) {
        String t_token = BKTools.getToken(context);
        Log.d("xs", "sn:" + sn);
        // Stored on the application, so the order number is still available when completion is
        // reported.
        BKApplication.getInstance().paySuccessSN = sn;
        // The loading shown here is removed in both onSuccess and onError.
        BKTools.showLoading(context);
        // Posts orderSn with a bearer token header. NO_CACHE forces a fresh response, and
        // tag(this) lets this object's requests be cancelled by tag.
        PostRequest postPayCost = OkGo.<String>post(BKTools.ROOT_URL + BKTools.URL_PAYINAPP)
                .tag(this)
                .params("orderSn", sn)
                .headers("Authorization", "Bearer " + t_token)
                .cacheMode(CacheMode.NO_CACHE);
        postPayCost.execute(new StringCallback() {
            @Override
            public void onSuccess(com.lzy.okgo.model.Response<String> response) {
                Log.d("xs", response.body());
                // The spinner is removed before parsing, so a parse failure still clears it.
                BKTools.removeLoading(context);
                try {
                    // Expects data.payInfo holding req_partnerid, req_prepayid, req_package,
                    // req_noncestr, req_timestamp and req_sign. Any missing level or parse error
                    // lands in the catch, which shows a toast instead of paying.
                    JSONObject json = JSONObject.parseObject(response.body());
                    JSONObject data = json.getJSONObject("data");
                    JSONObject payinfo = data.getJSONObject("payInfo");
                    // The SDK API is created and registered with the app id for each payment,
                    // before the request is sent.
                    IWXAPI msgApi = WXAPIFactory.createWXAPI(context, BKTools.WEIXIN_APPID);
                    msgApi.registerApp(BKTools.WEIXIN_APPID);
                    PayReq req = new PayReq();
                    req.appId = BKTools.WEIXIN_APPID;
                    req.partnerId = payinfo.getString("req_partnerid");
                    req.prepayId = payinfo.getString("req_prepayid");
                    req.packageValue = payinfo.getString("req_package");
                    req.nonceStr = payinfo.getString("req_noncestr");
                    req.timeStamp = payinfo.getString("req_timestamp");
                    req.sign = payinfo.getString("req_sign");
                    msgApi.sendReq(req);

                    // The completion receiver is registered only after the pay request has been
                    // sent.
                    createReciver();
                } catch (Exception ex) {
                    // Covers any failure from parsing through sendReq.
                    showToast("数据解析失败");
                }

            }

            @Override
            public void onError(com.lzy.okgo.model.Response<String> response) {
                super.onError(response);
                Log.d("xs", "error");
                // On a network or server error the spinner goes away and the page gets no reply.
                BKTools.removeLoading(context);

            }
        });
    }

    // 微信支付成功的广播接收者
    private IntentFilter intentFilter;
    /**
     * Non-null exactly while registered; createReciver and unregisterWXPayRevicer keep the two in
     * step.
     */
    private XSTestReciver recevier = null;

    /**
     * Registers for the payment broadcast action once. Later calls do nothing while registered, so
     * repeated payments never register twice.
     */
    public void createReciver() {
        if (recevier == null) {
            recevier = new XSTestReciver();
            intentFilter = new IntentFilter();
            intentFilter.addAction("com.fenrizo.zufang.wixin.pay");
            context.registerReceiver(recevier, intentFilter);
        }
    }

    /**
     * Does nothing when not registered, so it can be called more than once. It unregisters from
     * the same context that registered.
     */
    public void unregisterWXPayRevicer() {
        if (recevier != null) {
            context.unregisterReceiver(recevier);
            recevier = null;
        }
    }

    /**
     * Replies to the callback id recorded for the latest bk_start_pay call, with the order number
     * saved by getPayinfo.
     */
    public void wxPayComplete() {
        Log.d("xs", "======准备回调：qqqqq");
        String callback = callbackMap.get("bk_start_pay" + path);
        String js = "javascript:BKBridge.ResultCallBack('" + callback + "','" + BKApplication.getInstance().paySuccessSN + "')";
        // A BKWebViewActivity host runs the script directly; otherwise MainActivity runs it on the
        // page for path. Other hosts get nothing.
        if(context instanceof BKWebViewActivity){
            BKWebViewActivity act = (BKWebViewActivity) context;
            Log.d("xs", "======准备回调：" + callback + "," + act.path);
            act.executeJS(js);
        }else if(context instanceof MainActivity){
            ((MainActivity) context).executeJS(js, path);
        }
    }
}
