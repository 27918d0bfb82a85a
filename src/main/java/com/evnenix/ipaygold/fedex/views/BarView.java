/*
 * Shows one bar of a bar chart: a header text with the value, the bar itself and a footer label,
 * all found by id after inflation. A caller fills the texts with setData, sizes the bar with
 * setHeight and then grows the bar host upward with startBarAnimation. setHeight subtracts the
 * current header and footer heights, so it gives correct sizes only once those texts have been
 * laid out.
 */
package com.evnenix.ipaygold.fedex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnenix.ipaygold.fedex.R;
import com.evnenix.ipaygold.fedex.listitems.StatisticsItem;

public class BarView extends LinearLayout {

    TextView header;
    TextView footer;
    View barHost;
    View bar;
    int mHeight;

    public BarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BarView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public BarView(Context context){
        super(context);
    }

    @Override
    protected void onFinishInflate(){
        super.onFinishInflate();
        header = (TextView) findViewById(R.id.header);
        bar = findViewById(R.id.bar);
        footer = (TextView) findViewById(R.id.footer);
        barHost = findViewById(R.id.bar_host);
    }

    public void setData(StatisticsItem data){
        // Only negative sales get the red header; zero and positive values use the normal text
        // colour.
        if(data.getSales()<0)
            header.setTextColor(getResources().getColor(R.color.theme_red));
        else
            header.setTextColor(getResources().getColor(R.color.global_text_color));

        header.setText(data.getFormattedSales());
        footer.setText(data.getXLabel());
    }

    public void setHeight(int height){
        mHeight = height;
        // The bar gets what is left of the full height, e.g. 200 with a 30 px header and a 20 px
        // footer gives a 150 px bar.
        bar.getLayoutParams().height = height - header.getHeight() - footer.getHeight();

    }

    public void startBarAnimation(long startOffset){

        // Scales only Y from 0 to 1, pivoting at the bottom of the host (1.0 relative to itself),
        // so the bar grows up from its base; fill-after keeps the full size at the end.
        ScaleAnimation anim = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f,
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 1.0f);

        anim.setDuration(700);
        anim.setFillAfter(true);
        anim.setStartOffset(startOffset);
        barHost.startAnimation(anim);
    }

}
