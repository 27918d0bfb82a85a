/*
 * A list screen of deals grouped by day. setDeals turns a flat list of deals into rows with a date
 * header before each new day, and hands them to the adapter. A tap on a deal row is forwarded to
 * OnDealClickedListener. The scroll listener is exposed to the host.
 */
package com.evnenix.ipaygold.fedex.screens;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.evnenix.ipaygold.fedex.R;
import com.evnenix.ipaygold.fedex.adapters.RegularItemsAdapter;
import com.evnenix.ipaygold.fedex.listitems.BaseItem;
import com.evnenix.ipaygold.fedex.listitems.DateHeaderItem;
import com.evnenix.ipaygold.fedex.listitems.DealReportTransactionItem;
import com.evnenix.ipaygold.fedex.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class DealsScreen extends RelativeLayout implements AdapterView.OnItemClickListener {
    
    ListView listView;
    
    RegularItemsAdapter adapter;
    
    OnDealClickedListener listener;


    public DealsScreen(Context context) {
        super(context);
    }
    
    public DealsScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public DealsScreen(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        
        listView = (ListView) findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        
        // The zigzag footer is added with isSelectable false, so it gets no selection.
        View footer = LayoutInflater.from(getContext()).inflate(R.layout.zigzag_footer, listView, false);
        listView.addFooterView(footer, null, false);
        
        adapter = new RegularItemsAdapter(getContext(), new ArrayList<BaseItem>(), listView);
    }
    
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == View.VISIBLE) {
            Logger.onScreenOpen(getClass());
        }
    }
    
    public void setOnDealClickListener(OnDealClickedListener listener) {
        this.listener = listener;
    }
    
    /**
     * Lets the host watch scrolling of the inner list, which this screen does not use itself.
     */
    public void setOnListScrollListener(AbsListView.OnScrollListener listener) {
        this.listView.setOnScrollListener(listener);
    }
    
    /**
     * Every item must be a DealReportTransactionItem, or the cast throws. A header is added only
     * when a deal's day differs from the last header's day, so the days should come in sorted
     * order. For example, days A, A, B, A give header A, two deals, header B, one deal, header A,
     * one deal. An empty list shows no rows.
     */
    public void setDeals(List<BaseItem> deals) {
        List<BaseItem> datedList = new ArrayList<BaseItem>();
        DateHeaderItem dateHeader = null;
        for (BaseItem deal : deals) {
            DealReportTransactionItem trans = (DealReportTransactionItem) deal;
            if (dateHeader == null || 
                dateHeader.isInSameDay(trans.getDate()) == false) {
                dateHeader = new DateHeaderItem(trans.getDate());
                datedList.add(dateHeader);
            }
            datedList.add(trans);
        }
        adapter.notifyDataSetChanged(datedList);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes the adapter's list, which also holds the date headers; a header tap is
        // not a deal and is ignored.
        if (listener != null && adapter.getItem(position) instanceof DealReportTransactionItem) {
            listener.onDealClicked((DealReportTransactionItem) adapter.getItem(position));
        }
    }
    
    /**
     * Receives the deal whose row was tapped; it is never called for date headers.
     */
    public interface OnDealClickedListener {
        public void onDealClicked(DealReportTransactionItem deal);
    }
}
