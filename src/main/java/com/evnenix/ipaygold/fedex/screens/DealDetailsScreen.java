/*
 * A scrolling detail view for one deal. setDeal records which deal is shown and reports whether it
 * is already on screen; setDealDetails fills the list with three headed sections; setSignature
 * adds a fourth header and shows the signature image. Switching to a different deal clears both
 * the list and the signature, so callers set a deal before loading its details and signature.
 */
package com.evnenix.ipaygold.fedex.screens;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.evnenix.ipaygold.fedex.R;
import com.evnenix.ipaygold.fedex.adapters.RegularItemsAdapter;
import com.evnenix.ipaygold.fedex.listitems.BaseItem;
import com.evnenix.ipaygold.fedex.listitems.DealReportTransactionItem;
import com.evnenix.ipaygold.fedex.listitems.SectionHeaderItem;
import com.evnenix.ipaygold.fedex.listitems.TransactionInfoItem;
import com.evnenix.ipaygold.fedex.utils.Logger;
import com.evnenix.ipaygold.fedex.views.NonScrollListView;

import java.util.ArrayList;
import java.util.List;

public class DealDetailsScreen extends ScrollView {

    RegularItemsAdapter adapter;

    NonScrollListView listView;

    ImageView signature;
    
    DealReportTransactionItem deal;
    
    public DealDetailsScreen(Context context) {
        super(context);
    }

    public DealDetailsScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DealDetailsScreen(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        
        listView = (NonScrollListView) findViewById(R.id.list);
        signature = (ImageView) findViewById(R.id.signature);
        adapter = new RegularItemsAdapter(getContext(), new ArrayList<BaseItem>(), listView);
    }
    
    /**
     * Returns true when a deal with the same id is already shown, so the caller can skip
     * reloading. Otherwise it clears the old rows and signature and returns false; the first call
     * has nothing to clear.
     */
    public boolean setDeal(DealReportTransactionItem deal) {
        if (this.deal != null) {
            if (deal.getId().equals(this.deal.getId())) {
                return true;
            }
            adapter.removeAllItems();
            setSignature(null);
        }
        this.deal = deal;
        return false;
    }
    
    /**
     * Replaces the list with three sections in fixed order: a header and the section 1 details, a
     * header and the section 2 details, then a header and the items.
     */
    public void setDealDetails(TransactionInfoItem details) {
        
        List<BaseItem> detailList = new ArrayList<BaseItem>();
        
        detailList.add(new SectionHeaderItem(getResources().getString(R.string.deal_screen_header_section_1)));
        detailList.addAll(details.getSection1Details());
        detailList.add(new SectionHeaderItem(getResources().getString(R.string.deal_screen_header_section_2)));
        detailList.addAll(details.getSection2Details());
        detailList.add(new SectionHeaderItem(getResources().getString(R.string.deal_screen_header_section_3)));
        detailList.addAll(details.getItems());
        
        adapter.notifyDataSetChanged(detailList);        
    }
    
    /**
     * A non-null bitmap appends the section 4 header after whatever the adapter holds, so it lands
     * last when called after setDealDetails. A null bitmap hides the image and adds nothing.
     */
    public void setSignature(Bitmap signature) {
        
        if (signature != null) {
            adapter.addItem(new SectionHeaderItem(
                                getResources().getString(R.string.deal_screen_header_section_4)));
        }
        
        this.signature.setImageBitmap(signature);
        this.signature.setVisibility(signature != null ? View.VISIBLE : View.GONE);
    }
    
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == View.VISIBLE) {
            Logger.onScreenOpen(getClass());
        }
    }
}
