// Stand-in for FlycoTabLayout (com.flyco.tablayout): a horizontal bar of icon-over-title tabs, written for this app.
// Child i of this layout is tab i: a vertical LinearLayout holding an ImageView (index 0) and a TextView (index 1).
package com.flyco.tablayout;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flyco.tablayout.listener.CustomTabEntity;
import com.flyco.tablayout.listener.OnTabSelectListener;

import java.util.ArrayList;

public class CommonTabLayout extends LinearLayout {
    private static final int SELECTED_COLOR = 0xFF2196F3;
    private static final int UNSELECTED_COLOR = 0xFF888888;

    private final ArrayList<CustomTabEntity> tabs = new ArrayList<>();
    private OnTabSelectListener listener;
    private int currentTab;

    public CommonTabLayout(Context context) {
        this(context, null);
    }

    public CommonTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setTabData(ArrayList<CustomTabEntity> data) {
        tabs.clear();
        // Null or empty data just gives an empty bar in this stub, whereas FlycoTabLayout's
        // setTabData throws IllegalStateException for null or empty data.
        if (data != null) {
            tabs.addAll(data);
        }
        removeAllViews();
        for (int i = 0; i < tabs.size(); i++) {
            addView(createTab(tabs.get(i), i));
        }
        if (currentTab >= tabs.size()) {
            currentTab = 0;
        }
        setCurrentTab(currentTab);
    }

    private View createTab(CustomTabEntity entity, final int position) {
        LinearLayout tab = new LinearLayout(getContext());
        tab.setOrientation(VERTICAL);
        tab.setGravity(Gravity.CENTER);
        tab.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        tab.setClickable(true);

        ImageView icon = new ImageView(getContext());
        tab.addView(icon, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        TextView title = new TextView(getContext());
        title.setText(entity.getTabTitle());
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        title.setGravity(Gravity.CENTER);
        tab.addView(title, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (position != currentTab) {
                    setCurrentTab(position);
                    if (listener != null) {
                        listener.onTabSelect(position);
                    }
                } else if (listener != null) {
                    listener.onTabReselect(position);
                }
            }
        });
        return tab;
    }

    public void setCurrentTab(int index) {
        if (index < 0 || (!tabs.isEmpty() && index >= tabs.size())) {
            return;
        }
        currentTab = index;
        for (int i = 0; i < getChildCount() && i < tabs.size(); i++) {
            boolean selected = i == index;
            CustomTabEntity entity = tabs.get(i);
            LinearLayout tab = (LinearLayout) getChildAt(i);
            tab.setSelected(selected);
            ((ImageView) tab.getChildAt(0)).setImageResource(
                    selected ? entity.getTabSelectedIcon() : entity.getTabUnselectedIcon());
            ((TextView) tab.getChildAt(1)).setTextColor(selected ? SELECTED_COLOR : UNSELECTED_COLOR);
        }
    }

    public void setOnTabSelectListener(OnTabSelectListener listener) {
        this.listener = listener;
    }
}
