/*
 * Shows the item list in the shared search-list screen. Items are loaded through
 * MyApplication.getAllItems, and OnItemsReceivedListener feeds each non-null result to
 * populateList. Column headers toggle sorting by price, name and code, and price sorting is done
 * locally in this class. A scan button launches BarcodeActivity, and the code it returns either
 * filters the list or, when nothing matches, offers to create a new item pre-filled with that
 * code. Add, edit and create-from-scan all start AddItemActivity with REQUEST_CODE_ADD_ITEM, so a
 * RESULT_OK from any of them reloads the items. Deletion goes through a confirmation dialog and
 * NetworkUtilities.deleteItem.
 */
package com.evnenix.ipaygold.fedex.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.android.volley.Response;
import com.evnenix.ipaygold.fedex.R;
import com.evnenix.ipaygold.fedex.activities.AddItemActivity;
import com.evnenix.ipaygold.fedex.activities.BarcodeActivity;
import com.evnenix.ipaygold.fedex.activities.MyApplication;
import com.evnenix.ipaygold.fedex.listitems.BaseItem;
import com.evnenix.ipaygold.fedex.listitems.ItemItem;
import com.evnenix.ipaygold.fedex.network.MyVolleyRequests;
import com.evnenix.ipaygold.fedex.network.NetworkUtilities;
import com.evnenix.ipaygold.fedex.utils.Logger;
import com.evnenix.ipaygold.fedex.views.MyDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ItemsFragment extends SearchListFragment {

    /**
     * These request codes tell apart the two activities this fragment starts for a result, and
     * onActivityResult dispatches on them.
     */
    public static final int REQUEST_CODE_BARCODE = 1;
    public static final int REQUEST_CODE_ADD_ITEM = 0;
    /**
     * Placeholder view in the list header. It is made visible while delete mode is open and hidden
     * again when delete mode closes.
     */
    View listheaderDummy;
    private ImageButton scanQrBtn;

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        mLayout = inflater.inflate(R.layout.fragment_items, container, false);
        listheaderDummy = mLayout.findViewById(R.id.listheader_dummy);
        scanQrBtn = (ImageButton) mLayout.findViewById(R.id.scan_btn);
        scanQrBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openQrScreen();
            }
        });

        // The selected state stores the sort direction. The first click calls sortByPrice(true),
        // which puts the highest price first. The next click calls sortByPrice(false), and clicks
        // alternate after that.
        mLayout.findViewById(R.id.header_price).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.isSelected()) {
                    v.setSelected(false);
                    sortByPrice(false);
                } else {
                    v.setSelected(true);
                    sortByPrice(true);
                }
            }
        });

        // Same toggle pattern as the price header, driving sortByName with this header's own
        // selected flag.
        mLayout.findViewById(R.id.header_item_service).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v.isSelected()) {
                            v.setSelected(false);
                            sortByName(false);
                        } else {
                            v.setSelected(true);
                            sortByName(true);
                        }
                    }
                });

        // Same toggle pattern again, calling sortById for the code column.
        mLayout.findViewById(R.id.header_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.isSelected()) {
                    v.setSelected(false);
                    sortById(false);
                } else {
                    v.setSelected(true);
                    sortById(true);
                }
            }
        });

        return mLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setRefreshing(true);
        MyApplication.getAllItems(context, new OnItemsReceivedListener(), false, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result other than RESULT_OK returns early. This means the barcode branch only reads
        // data after a successful scan and expects the "code" extra to be present.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case REQUEST_CODE_ADD_ITEM:
                MyApplication.getAllItems(context, new OnItemsReceivedListener(), false,
                        false);
                break;
            case REQUEST_CODE_BARCODE:
                String code = data.getStringExtra("code");
                onBarcodeScanned(code);
            default:
                break;
        }
    }

    @Override
    public boolean onBackPressed() {
        return super.onBackPressed();
    }

    @Override
    public void onRefresh() {
        MyApplication.getAllItems(context, new OnItemsReceivedListener(), true, false);
    }

    private void onBarcodeScanned(final String code) {
        // The number of entries getFilteredList returns for the scanned code decides which path is
        // taken.
        List<BaseItem> filtered = getFilteredList(code);

        switch (filtered.size()) {
            // No match means the dialog offers to create an item for the code. OK clears the
            // search filter and opens AddItemActivity with the code, while cancel leaves the list
            // filtered to the code and therefore empty. A code matching one or more items skips
            // the dialog and just filters the list.
            case 0:
                MyDialog.create(context, 0, 0)
                        .setHeader(R.string.dialog_title_item_not_found)
                        .setMessage(R.string.dialog_msg_item_not_found)
                        .setOkCallback(new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                searchMenu.filter("");
                                openAddItemScreen(code);
                                return true;
                            }
                        }).setCancelCallback(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        searchMenu.filter(code);
                        return true;
                    }
                }).show();
                break;
            default:
                searchMenu.filter(code);
                break;
        }
    }

    private void openQrScreen() {
        Intent scan = new Intent(context, BarcodeActivity.class);
        startActivityForResult(scan, REQUEST_CODE_BARCODE);
    }

    /**
     * Sorts ascending by price with compareTo, then reverses the list when reverse is true. For
     * example, prices 3, 1, 2 become 1, 2, 3, and then 3, 2, 1. Every element must be an ItemItem
     * with a non-null price, because the comparator casts each element and calls compareTo on its
     * price.
     */
    private void sortByPrice(boolean reverse) {
        List<BaseItem> all = getAllItems();
        Collections.sort(all, new Comparator<BaseItem>() {
            @Override
            public int compare(BaseItem lhs, BaseItem rhs) {
                return ((ItemItem) lhs).getPrice().compareTo(((ItemItem) rhs).getPrice());
            }
        });
        if (reverse) {
            Collections.reverse(all);
        }
        populateList(all);
    }

    @Override
    protected void openAddItemScreen() {
        Intent addItemActivity = new Intent(context, AddItemActivity.class);
        startActivityForResult(addItemActivity, REQUEST_CODE_ADD_ITEM);
    }

    /**
     * Used after an unmatched scan. The code is passed under "create_item", and the result returns
     * on REQUEST_CODE_ADD_ITEM, so saving triggers a reload.
     */
    protected void openAddItemScreen(String initCode) {
        Intent add = new Intent(context, AddItemActivity.class);
        add.putExtra("create_item", initCode);
        startActivityForResult(add, REQUEST_CODE_ADD_ITEM);
    }

    @Override
    protected void openDeleteMode() {
        // The placeholder is shown after the parent has opened delete mode.
        super.openDeleteMode();
        listheaderDummy.setVisibility(View.VISIBLE);
    }

    @Override
    protected boolean closeDeleteMode() {
        // The placeholder is hidden before the parent closes delete mode, and the parent's boolean
        // result is returned unchanged.
        listheaderDummy.setVisibility(View.GONE);
        return super.closeDeleteMode();
    }

    @Override
    protected int getSearchHint() {
        return R.string.items_search_hint;
    }

    @Override
    protected List<MyVolleyRequests.TAGS> getTags() {
        List<MyVolleyRequests.TAGS> tags = new ArrayList<MyVolleyRequests.TAGS>();
        tags.add(MyVolleyRequests.TAGS.GET_ITEMS);
        return tags;
    }

    @Override
    protected int getMenuId() {
        return R.menu.items;
    }

    @Override
    public void onDeleteClicked(final BaseItem toRemove) {
        MyDialog.create(context, 0, 0)
                .setHeader(R.string.dialog_title_delete_item_approve, toRemove.getName() + "?")
                .setOkCallback(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        showProgress();
                        // The request only starts after the user confirms. Progress stays on
                        // screen until the listener below runs.
                        NetworkUtilities.getInstance(context).deleteItem(
                                toRemove.getId(), new Response.Listener<Boolean>() {
                                    @Override
                                    public void onResponse(Boolean response) {
                                        dismissProgress();
                                        // A null response counts as failure, the same as false.
                                        // Only true removes the row locally and calls
                                        // MyApplication.removeItem.
                                        if (response != null && response) {
                                            Logger.toast(context, "item deleted successfully");
                                            removeItem(toRemove);
                                            MyApplication.removeItem(toRemove);
                                        } else {
                                            Logger.toast(context, "item deletion failed");
                                        }
                                    }
                                });
                        return true;
                    }
                }).show();
    }

    @Override
    protected void onItemClicked(BaseItem item) {
        Intent addItemActivity = new Intent(context, AddItemActivity.class);
        // The item id under "update_item" turns the add screen into an edit. It shares
        // REQUEST_CODE_ADD_ITEM, so a successful edit reloads the list.
        addItemActivity.putExtra("update_item", item.getId());
        startActivityForResult(addItemActivity, REQUEST_CODE_ADD_ITEM);
    }

    /**
     * Shared callback for the initial load, refresh, and reload after AddItemActivity.
     */
    private class OnItemsReceivedListener implements Response.Listener<List<BaseItem>> {

        @Override
        public void onResponse(List<BaseItem> items) {
            dismissProgress();
            // Progress is dismissed even when the list is null, and the items already shown then
            // stay in place.
            if (items != null) {
                populateList(items);
            }
        }
    }
}
