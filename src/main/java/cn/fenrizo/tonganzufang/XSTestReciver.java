/*
 * Reacts to broadcasts whose action equals the string also held in Manifest.permission.pay. It
 * asks TActivityManager for the current activity and, when that is a BKWebViewActivity, calls its
 * jsInterface.wxPayComplete() on the UI thread; broadcasts with other actions are only logged.
 */
package cn.fenrizo.tonganzufang;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class XSTestReciver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("xs","++++++++:MyBroadcastReceiver："+context+","+intent.getAction());
        if(intent.getAction().equals("com.fenrizo.zufang.wixin.pay")){
            if(context instanceof BKWebViewActivity){
                ((BKWebViewActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
            // The activity is looked up on the receiver's thread, but wxPayComplete runs inside
            // runOnUiThread, on that activity's main thread.
            final Activity cac = TActivityManager.getInstance().currentActivity();
            Log.d("xs","======cac："+cac);
            if(cac instanceof BKWebViewActivity){
                cac.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((BKWebViewActivity) cac).jsInterface.wxPayComplete();
                    }
                });
            }
        }
    }
}
