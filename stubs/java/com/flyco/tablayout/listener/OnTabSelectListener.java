// Stand-in for FlycoTabLayout (com.flyco.tablayout): tab tap listener, written for this app.
package com.flyco.tablayout.listener;

public interface OnTabSelectListener {
    void onTabSelect(int position);

    void onTabReselect(int position);
}
