package com.evnenix.ipaygold.fedex.screens;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.evnenix.ipaygold.fedex.R;
import com.evnenix.ipaygold.fedex.adapters.RegularItemsAdapter;
import com.evnenix.ipaygold.fedex.listitems.BaseItem;
import com.evnenix.ipaygold.fedex.utils.Logger;
import com.evnenix.ipaygold.fedex.views.GraphView;

import java.util.ArrayList;
import java.util.List;

/**
 * Sales graph of the last days above a list of summary rows.
 */
public class StatisticsScreen extends LinearLayout {

    GraphView graph;

    ListView listView;

    RegularItemsAdapter adapter;

    List<BaseItem> statList;


    public StatisticsScreen(Context context) {
        super(context);
    }

    public StatisticsScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StatisticsScreen(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        graph = (GraphView) findViewById(R.id.graph);
        listView = (ListView) findViewById(R.id.list);

        adapter = new RegularItemsAdapter(getContext(), new ArrayList<BaseItem>(), listView);

        // GraphView sizes its bars from its own width and height, which are 0 before layout, so
        // the bars are drawn again whenever the graph gets a new size.
        graph.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                boolean sizeChanged = (right - left) != (oldRight - oldLeft)
                        || (bottom - top) != (oldBottom - oldTop);
                if (sizeChanged && statList != null) {
                    // Posted, so the bars are not rebuilt in the middle of this layout pass.
                    graph.post(new Runnable() {
                        @Override
                        public void run() {
                            graph.setData(statList);
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == View.VISIBLE) {
            Logger.onScreenOpen(getClass());
        }
    }

    public void setOnListScrollListener(AbsListView.OnScrollListener listener) {
        this.listView.setOnScrollListener(listener);
    }

    /**
     * statList holds the StatisticsItem bars, summaryList the SummaryItem rows.
     */
    public void setStatistics(List<BaseItem> statList, List<BaseItem> summaryList) {
        this.statList = statList;
        adapter.notifyDataSetChanged(summaryList);
        // Before the first layout the graph has no size; the layout listener draws it then.
        if (graph.getWidth() > 0 && graph.getHeight() > 0) {
            graph.setData(statList);
        }
    }
}
