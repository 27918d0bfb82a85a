package com.evnenix.ipaygold.fedex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnenix.ipaygold.fedex.R;
import com.evnenix.ipaygold.fedex.activities.DemoScreensActivity;

/**
 * One page of the demo pager: a title, a message and an optional announcement. The animated
 * picture is shown by the activity, not here.
 */
public class DemoScreenView extends LinearLayout {

    TextView title;
    TextView message;
    TextView announcement;
    DemoScreensActivity.DEMO_SCREEN screen;

    public DemoScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        title = (TextView) findViewById(R.id.title);
        message = (TextView) findViewById(R.id.message);
        announcement = (TextView) findViewById(R.id.announcement);
    }

    public void setScreen(DemoScreensActivity.DEMO_SCREEN screen) {
        this.screen = screen;
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    public void setMessage(String text) {
        message.setText(text);
    }

    /**
     * A string resource id to show, or 0 to hide the announcement.
     */
    public void setAnnouncment(int resId) {
        if (resId == 0) {
            announcement.setVisibility(View.GONE);
        } else {
            announcement.setText(resId);
            announcement.setVisibility(View.VISIBLE);
        }
    }
}
