package cn.fenrizo.tonganzufang.backFlow;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

/**
 * Opens every page for a result, so the result a closing page sets reaches the page that opened
 * it, and passes a BackFlow request on to the page below.
 */
public class BaseBackFlowActivity extends AppCompatActivity {
    private static final int REQUEST_PAGE = 1001;

    @Override
    public void startActivity(Intent intent) {
        // Every start goes for a result, even when none is wanted, so onActivityResult runs here
        // when the child closes.
        startActivityForResult(intent, REQUEST_PAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each page below passes the same code and data on and finishes until the count reaches 0;
        // that page stays and gets the result.
        if (BackFlow.remaining > 0) {
            BackFlow.remaining--;
            setResult(resultCode, data);
            finish();
        }
    }
}
