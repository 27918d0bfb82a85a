package com.evnenix.ipaygold.fedex.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Row of tabs: each child view given in XML is one tab, in order. The selected tab is marked with
 * the selected state. With a ViewPager set, a tab selection moves the pager and a page change
 * selects the tab.
 */
public class MyTabHost extends LinearLayout {

    private OnTabSelectListener listener;
    private ViewPager viewPager;
    private int selectedTab = -1;

    public MyTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            final int position = i;
            getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(position);
                }
            });
        }
    }

    /**
     * The listener is told on every call, also when the tab was already selected.
     */
    public void selectTab(int position) {
        selectedTab = position;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == position);
        }
        // The page change that follows finds this tab already selected, so it does not notify
        // a second time.
        if (viewPager != null && viewPager.getCurrentItem() != position) {
            viewPager.setCurrentItem(position);
        }
        if (listener != null) {
            listener.onTabSelected(position);
        }
    }

    public void setOnTabSelectListener(OnTabSelectListener listener) {
        this.listener = listener;
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position != selectedTab) {
                    selectTab(position);
                }
            }
        });
    }

    public interface OnTabSelectListener {
        public void onTabSelected(int position);
    }
}
