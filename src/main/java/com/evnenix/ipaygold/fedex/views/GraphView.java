/*
 * Builds a bar chart by filling itself with one inflated BarView per statistics item. setData
 * finds the lowest and highest sales, then walks the items from last to first, giving each bar an
 * equal share of the width and a height scaled between a minimum bar height and the view's full
 * height. Each bar's grow animation starts 30 ms after the previous one. It reads its own current
 * width and height, so it gives zero-sized bars if called before layout.
 */
package com.evnenix.ipaygold.fedex.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.evnenix.ipaygold.fedex.R;
import com.evnenix.ipaygold.fedex.listitems.BaseItem;
import com.evnenix.ipaygold.fedex.listitems.StatisticsItem;

import java.util.ArrayList;
import java.util.List;

public class GraphView extends LinearLayout {

    List<StatisticsItem> statistics;
    /**
     * Minimum bar heights in pixels: 5 when every sale is positive, otherwise 2.
     */
    final int MIN_POSITIVE_VALUE_BAR_HEIGHT = 5;
    final int ZERO_VALUE_BAR_HEIGHT = 2;

    public GraphView(Context context) {
        super(context);
    }

    public GraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("NewApi")
    public GraphView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setData(List<BaseItem> data){

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);

        statistics = new ArrayList<StatisticsItem>();
        // maxSales starts at 0, so it stays 0 when every sale is negative; an empty list leaves
        // minSales at Integer.MAX_VALUE and adds no bars.
        double minSales = Integer.MAX_VALUE;
        double maxSales = 0;
        for(BaseItem stat: data){
            // Every item must be a StatisticsItem; any other BaseItem throws ClassCastException.
            StatisticsItem current = (StatisticsItem)stat;
            statistics.add(current);
            double currentSales = current.getSales();
            if(currentSales<minSales)
                minSales = currentSales;
            if(currentSales>maxSales)
                maxSales = currentSales;
        }

        int barMinHeight = ZERO_VALUE_BAR_HEIGHT;
        if(minSales>0)
            barMinHeight = MIN_POSITIVE_VALUE_BAR_HEIGHT;


        int totalHeight = getHeight();
        int totalWidth = getWidth();
        removeAllViews();
        int position = 0;
        // Walks backwards, so the last item becomes the first child.
        for (int i=statistics.size()-1; i>=0; i--){

            StatisticsItem current = statistics.get(i);
            // After removeAllViews no child exists at position, so each pass inflates a new
            // BarView and appends it.
            if(getChildAt(position)==null)
                inflater.inflate(R.layout.barview, this, true);
            BarView bar = (BarView)getChildAt(position);

            bar.setData(current);
            // e.g. 400 px across 7 items gives 57 px bars, with integer division leaving 1 px
            // unused.
            bar.getLayoutParams().width = totalWidth/statistics.size();

            // With no spread in sales every bar gets the minimum height.
            int currentBarHeight = barMinHeight;
            if(maxSales>minSales)
                currentBarHeight = (int)(((current.getSales()-minSales)/(maxSales-minSales)*(totalHeight-barMinHeight))+barMinHeight);
            bar.setHeight(currentBarHeight);
            bar.startBarAnimation(position*30);
            position++;
        }

    }
}
