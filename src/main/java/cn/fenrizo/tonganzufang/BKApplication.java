/*
 * Holds process-wide state: a static reference to itself set in onCreate, a slot for the main
 * activity, and flags read by other classes. At startup it also sets up OkGo with a default OkHttp
 * client.
 */
package cn.fenrizo.tonganzufang;

import android.app.Application;

import com.lzy.okgo.OkGo;

import okhttp3.OkHttpClient;

public class BKApplication extends Application {
    private static BKApplication instance;
    public MainActivity mainActivity;
    public BKApplication(){
        mainActivity = null;
    }
    public boolean hasWritePermission = true;
    public String paySuccessSN = null;
    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this line has run.
        instance = this;
        OkGo.getInstance().init(this);
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        OkGo.getInstance().setOkHttpClient(builder.build());
    }
    public static BKApplication getInstance() {
        return instance;
    }
}
