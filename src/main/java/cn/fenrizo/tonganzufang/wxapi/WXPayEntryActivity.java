/*
 * Receives payment results that the WeChat SDK sends back to the app. The IWXAPI object created in
 * onCreate routes each delivered intent to onReq or onResp. onResp turns a pay result into a
 * broadcast on success or a toast on failure, then closes the activity.
 */
package cn.fenrizo.tonganzufang.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import cn.fenrizo.tonganzufang.BKTools;
import cn.fenrizo.tonganzufang.R;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler{
	
	private static final String TAG = "WXPayEntryActivity";
	
    private IWXAPI api;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wxpay_entry2);
		
    	// The api must exist before any intent is handled, because onNewIntent reuses it.
    	api = WXAPIFactory.createWXAPI(this, BKTools.WEIXIN_APPID);
        api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent makes later getIntent calls return this newest delivery
		// instead of the original launch intent.
		setIntent(intent);
        api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		Log.d(TAG, "======onReq, req.openId = " + req.openId);
	}

	@Override
	public void onResp(BaseResp resp) {
    	Log.d("xs", "======onPayFinish, errCode = " + resp.errCode);
    	
		// Responses of any other type show nothing but still reach finish below.
		if(resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX){
			if(resp.errCode == BaseResp.ErrCode.ERR_OK){
		    	Log.d("xs", "======设置intent，返回");
				Intent payIntent = new Intent("com.fenrizo.zufang.wixin.pay");
				// Setting the package keeps the broadcast within this app, so only its own
				// receivers get the success signal.
				payIntent.setPackage(getPackageName());
				sendBroadcast(payIntent);
			}else{
		    	Log.d("xs", "======设置intent，返回2222222");
				if(resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL){
					Toast.makeText(this, "支付失败:用户取消", Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(this, "支付失败:"+resp.errCode, Toast.LENGTH_SHORT).show();
				}
			}
		}
    	
    	// This runs for every response onResp receives, so the activity closes as soon as it has
    	// passed the result on.
    	finish();
    	Log.d("xs", "==========WXPayEntryActivity finish");
	}
}
