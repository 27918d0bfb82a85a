/*
 * Shows invoices in a ListView under date headers. setInvoices walks the input once, inserts a
 * DateHeaderItem whenever the day changes, and passes the mixed list to the adapter.
 * onFinishInflate looks up the list and builds the adapter, so setInvoices and
 * setOnListScrollListener work only after inflation. Taps go through onItemClick, which passes
 * only invoice rows to the registered listener.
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
import com.evnenix.ipaygold.fedex.listitems.InvoiceReportTransactionItem;
import com.evnenix.ipaygold.fedex.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Scrolling list of invoices grouped under date headers, with a zigzag footer.
 */
public class InvoicesScreen extends RelativeLayout implements AdapterView.OnItemClickListener {
    
    ListView listView;
    
    RegularItemsAdapter adapter;
    
    /**
     * May be null, and then taps are ignored.
     */
    OnInvoiceClickedListener listener;


    public InvoicesScreen(Context context) {
        super(context);
    }
    
    public InvoicesScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public InvoicesScreen(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        
        listView = (ListView) findViewById(R.id.list);
        // The screen handles clicks itself so that it can filter out header rows before the
        // listener sees them.
        listView.setOnItemClickListener(this);
        
        View footer = LayoutInflater.from(getContext()).inflate(R.layout.zigzag_footer, listView, false);
        // The footer is added as not selectable, so a tap on the footer does not raise an item
        // click.
        listView.addFooterView(footer, null, false);
        
        adapter = new RegularItemsAdapter(getContext(), new ArrayList<BaseItem>(), listView);
    }
    
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == View.VISIBLE) {
            // This logs each time the screen becomes visible, not just once after creation.
            Logger.onScreenOpen(getClass());
        }
    }
    
    public void setOnInvoiceClickListener(OnInvoiceClickedListener listener) {
        this.listener = listener;
    }
    
    public void setOnListScrollListener(AbsListView.OnScrollListener listener) {
        this.listView.setOnScrollListener(listener);
    }
    
    /**
     * Every element must be an InvoiceReportTransactionItem, or the cast throws. A header is
     * inserted whenever an invoice's day differs from the previous invoice's, so input should be
     * grouped by day.
     */
    public void setInvoices(List<BaseItem> invoices) {
        List<BaseItem> datedList = new ArrayList<BaseItem>();
        // Starts as null, so the first invoice always opens a header.
        DateHeaderItem dateHeader = null;
        for (BaseItem invoice : invoices) {
            InvoiceReportTransactionItem inv = (InvoiceReportTransactionItem) invoice;
            // Example: invoices on days A, A, B, A give header A with two invoices, header B with
            // one, then a new header A with one.
            if (dateHeader == null || 
                dateHeader.isInSameDay(inv.getDate()) == false) {
                dateHeader = new DateHeaderItem(inv.getDate());
                datedList.add(dateHeader);
            }
            datedList.add(inv);
        }
        // Each call builds a new list for the adapter; the caller's list is left unchanged.
        adapter.notifyDataSetChanged(datedList);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes the adapter's list, which also holds the date headers; a header tap
        // is not an invoice and is ignored.
        BaseItem item = adapter.getItem(position);
        if (listener != null && item instanceof InvoiceReportTransactionItem) {
            listener.onInvoiceClicked((InvoiceReportTransactionItem) item);
        }
    }
    
    /**
     * Implemented by the host to act on a tapped invoice.
     */
    public interface OnInvoiceClickedListener {
        public void onInvoiceClicked(InvoiceReportTransactionItem invoice);
    }
}
