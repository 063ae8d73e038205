/*
 * Logs the receiving context and the intent's action for every broadcast delivered to it, and
 * takes no other action.
 */
package cn.fenrizo.tonganzufang;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MyBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("xs","======MyBroadcastReceiver："+context+","+intent.getAction());
    }
}
