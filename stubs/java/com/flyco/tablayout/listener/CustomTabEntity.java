// Stand-in for FlycoTabLayout (com.flyco.tablayout): data for one tab, written for this app.
package com.flyco.tablayout.listener;

public interface CustomTabEntity {
    String getTabTitle();

    int getTabSelectedIcon();

    int getTabUnselectedIcon();
}
