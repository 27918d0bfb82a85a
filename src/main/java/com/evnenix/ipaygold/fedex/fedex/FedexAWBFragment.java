/*
 * Gathers an order number or a list of AWB numbers on a two-tab screen and hands them to
 * MainActivity. The selected tab sets isHandoff and decides which inputs are visible. Numbers are
 * added with the add button or from scanner text, which is split on ';' and mapped through a
 * length-keyed index table. Items go into a RegularItemsAdapter and call back here to be deleted.
 * The next button validates the input, stores it with MyApplication.setFedexLogin, and only then
 * starts MainActivity with the open-payment extra.
 */
package com.evnenix.ipaygold.fedex.fedex;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.evnenix.ipaygold.fedex.R;
import com.evnenix.ipaygold.fedex.activities.MainActivity;
import com.evnenix.ipaygold.fedex.activities.MyApplication;
import com.evnenix.ipaygold.fedex.adapters.RegularItemsAdapter;
import com.evnenix.ipaygold.fedex.fragments.ActionBarFragment;
import com.evnenix.ipaygold.fedex.listitems.AwbItem;
import com.evnenix.ipaygold.fedex.listitems.BaseItem;
import com.evnenix.ipaygold.fedex.network.MyVolleyRequests;
import com.evnenix.ipaygold.fedex.utils.Configuration;
import com.evnenix.ipaygold.fedex.utils.Utilities;
import com.evnenix.ipaygold.fedex.views.MyTabHost;
import com.evnenix.ipaygold.fedex.views.MyTextViewButton;

import java.util.ArrayList;
import java.util.List;

public class FedexAWBFragment extends ActionBarFragment
        implements MyTabHost.OnTabSelectListener, BaseItem.OnDeleteItemListener {

    /**
     * Intent extra key that is set to true when the next button opens MainActivity.
     */
    public static final String REQUEST_OPEN_AWB_PAYMENT = "open_awb";
    MyTabHost tabHost;
    private EditText orderNum, awb;
    private View ordernumHost, awbHost, awbHint;
    private MyTextViewButton addAwb;
    private RegularItemsAdapter adapter;
    /**
     * True on the handoff tab, where at least one AWB is required.
     */
    private boolean isHandoff = false;
    private Button nextBtn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayout = inflater.inflate(R.layout.fragment_fedex_awb, container, false);
        ordernumHost = mLayout.findViewById(R.id.ordernum_host);
        awbHint = mLayout.findViewById(R.id.awb_hint);
        awbHost = mLayout.findViewById(R.id.awb_host);
        orderNum = (EditText) ordernumHost.findViewById(R.id.ordernum);
        addAwb = (MyTextViewButton) mLayout.findViewById(R.id.add_awb);
        awb = (EditText) mLayout.findViewById(R.id.awb);
        ListView awbListView = (ListView) mLayout.findViewById(R.id.awb_list);
        nextBtn = (Button) mLayout.findViewById(R.id.next);
        adapter = new RegularItemsAdapter(context, new ArrayList<BaseItem>(), awbListView);

        tabHost = (MyTabHost) mLayout.findViewById(R.id.handoff_switch);
        // Tab positions are used as SWITCH_STATUS ordinals, so the tab order must match the enum
        // order.
        tabHost.selectTab(Configuration.DEFAULT_AWB_TAB.ordinal());
        tabHost.setOnTabSelectListener(this);
        addAwb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String s_awb = awb.getText().toString().trim();
                // Blank or whitespace-only input gets an error on the field instead of an empty
                // item.
                if (s_awb.isEmpty()) {
                    awb.setError(getString(R.string.fedex_awb_err_empty_awb));
                } else {
                    addAwb(s_awb);
                }
            }
        });

        awb.addTextChangedListener(new AwbTextWatcher());

        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkAndApplyInput()) {
                    Intent main = new Intent(context, MainActivity.class);
                    main.putExtra(REQUEST_OPEN_AWB_PAYMENT, true);
                    startActivity(main);
                }
            }
        });

        return mLayout;
    }

    private void addAwb(String num) {
        AwbItem awbItem = new AwbItem(num);
        // Registering the fragment lets the item's delete action reach onDeleteClicked.
        awbItem.setOnDeleteItemListener(FedexAWBFragment.this);
        adapter.addItem(awbItem);
        // Clearing the field also runs AwbTextWatcher with empty text, which adds nothing.
        awb.setText("");
    }

    private boolean checkAndApplyInput() {
        boolean ans = true;
        String s_orderNum = orderNum.getText().toString().trim();
        // The order number is required only while its field is visible, that is, on the collect
        // tab.
        if (s_orderNum.isEmpty() && ordernumHost.getVisibility() == View.VISIBLE) {
            orderNum.setError(getString(R.string.fedex_awb_err_empty_ordernum));
            ans = false;
        }

        String s_awb = awb.getText().toString().trim();
        // A number left in the field but not yet added is added now so it is included in what gets
        // stored.
        if (!s_awb.isEmpty()) {
            addAwb(s_awb);
        } else if (isHandoff && adapter.isEmpty()) {
            awb.setError(getString(R.string.fedex_awb_err_empty_awb));
            ans = false;
        }

        if (ans) {
            List<AwbItem> items = new ArrayList<>();
            List<BaseItem> allItems = adapter.getAllItems();
            // Only AwbItem entries are passed on; any other item type is skipped.
            for (BaseItem item : allItems) {
                try {
                    items.add((AwbItem) item);
                } catch (ClassCastException e) {
                    // expected
                }
            }
            // Stored before the caller starts MainActivity, which only happens when this returns
            // true.
            MyApplication.setFedexLogin(items, s_orderNum, isHandoff);
        }
        return ans;
    }

    @Override
    public void onPageIn() {
        super.onPageIn();
        // Each time the page is shown, it switches to the handoff tab and drops earlier input.
        tabHost.selectTab(FedexAWBFragment.SWITCH_STATUS.HANDOFF.ordinal());
        clear();
    }

    public void clear() {
        adapter.notifyDataSetChanged(new ArrayList<BaseItem>());
        orderNum.setText("");
        awb.setText("");

    }

    @Override
    public void onTabSelected(int position) {
        clear();
        // values()[position] throws for any position beyond the two enum constants.
        switch (SWITCH_STATUS.values()[position]) {
            case COLLECT:
                isHandoff = false;
                ordernumHost.setVisibility(View.VISIBLE);
                awbHint.setVisibility(View.GONE);
                awbHost.setVisibility(View.GONE);
                Utilities.showKeyboard(orderNum);
                break;
            case HANDOFF:
                isHandoff = true;
                ordernumHost.setVisibility(View.GONE);
                orderNum.setText("");
                awbHint.setVisibility(View.VISIBLE);
                awbHost.setVisibility(View.VISIBLE);
                Utilities.showKeyboard(awb);
                break;
        }
    }

    @Override
    public void onDeleteClicked(BaseItem toRemove) {
        adapter.removeItem(toRemove);
    }

    @Override
    protected int getMenuId() {
        return R.menu.payment;
    }

    @Override
    protected List<MyVolleyRequests.TAGS> getTags() {
        // No request tags are registered for this screen.
        List<MyVolleyRequests.TAGS> tags = new ArrayList<>();
        return tags;
    }

    public enum SWITCH_STATUS {
        COLLECT, HANDOFF
    }

    private class AwbTextWatcher implements TextWatcher {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // the scanner ends each barcode with ';'
            if (s.toString().trim().contains(";")) {
                // Example: "123;456;" splits into "123" and "456", because split drops the
                // trailing empty part. The array is built before addAwb clears the field, so every
                // part is still added.
                String[] awbs = awb.getText().toString().trim().split(";");
                for (String awb : awbs) {
                    addAwb(extractAwbFromRawBarcode(awb));
                }
                awb.setText(""); // check if needed
            }
        }

        private String extractAwbFromRawBarcode(String raw) {
            StringBuilder ans = new StringBuilder(raw);
            if (raw != null) {
                int rawLength = raw.length();
                char[] charRaw = raw.toCharArray();
                // The table maps a raw length to the character positions to keep; for a length
                // with no entry, the raw text is returned unchanged.
                Integer[] indexArr = Configuration.BARCODE_ENCODINGS.get(rawLength);
                if (indexArr != null) {
                    ans = new StringBuilder();
                    for (int index : indexArr) {
                        // Characters are appended in the table's order, so a sample entry [2, 0]
                        // for length 3 turns "XYZ" into "ZX".
                        ans.append(charRaw[index]);
                    }
                }
            }
            return ans.toString();
        }
    }
}
