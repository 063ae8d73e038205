package cn.fenrizo.tonganzufang.backFlow;

import android.support.v4.app.Fragment;

/**
 * The fragment counterpart of BaseBackFlowActivity.
 */
public class BaseBackFlowFragment extends Fragment {
}
