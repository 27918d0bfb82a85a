/*
 * Backs a ListView with BaseItem objects, each of which supplies its own layout id. Every mutator
 * edits the item list and then calls notifyDataSetChanged. That call recounts the distinct layouts
 * into viewTypes and sets the adapter on the list again, so view-type lookups stay in step with
 * the data. Check state is kept on the items, and checkItem and checkAll also push it onto the row
 * views on screen. Optional top and bottom callbacks are fired by an inner scroll listener, which
 * either setter installs on the list.
 */
package com.evnenix.ipaygold.fedex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.evnenix.ipaygold.fedex.itemviews.BaseItemView;
import com.evnenix.ipaygold.fedex.listitems.BaseItem;

import java.util.ArrayList;
import java.util.List;

public class RegularItemsAdapter extends BaseAdapter {


    /**
     * Rows currently shown; a subclass may replace this with a filtered subset.
     */
    protected List<BaseItem> items = new ArrayList<>();
    /**
     * Distinct layout ids in first-seen order; a row's view type is the index of its layout here.
     */
    private List<Integer> viewTypes = new ArrayList<>();
    protected LayoutInflater mInflater;
    private ListView listView;
    protected Context context;

    private OnReachingTopListener reachingTopListener = null;
    private OnReachingBottomListener reachingBottomListener = null;

    /**
     * The caller's items are copied, so later changes to that list are not seen. viewTypes stays
     * empty until the first notifyDataSetChanged, so until then getViewTypeCount reports 1 and
     * getItemViewType returns -1 for every row.
     */
    public RegularItemsAdapter(Context context, List<? extends BaseItem> items, ListView list) {
        super();
        this.items.addAll(items);
        mInflater = LayoutInflater.from(context);
        this.listView = list;
        this.context = context;
        if (listView != null)
            listView.setAdapter(this);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BaseItem item = items.get(position);
        View view;
        // A recycled convertView can be reused as is because rows are split into view types by
        // layout id, so the list only hands back a view from the same layout.
        if (convertView == null) {
            view = mInflater.inflate(item.getLayoutId(), parent, false);
        } else {
            view = convertView;
        }
        // Rows whose root is a BaseItemView get the item bound; other layouts are returned as
        // inflated.
        try {
            ((BaseItemView) view).update(item);
        } catch (ClassCastException e) {
            // expected = not every item view should be updated this way
        }
        return view;
    }

    @Override
    public void notifyDataSetChanged() {
        // Counting comes first so that the notification and the adapter being set again both see
        // the new type count.
        countViewTypes();
        super.notifyDataSetChanged();
        // Setting the adapter again makes the ListView re-read getViewTypeCount, which it only
        // reads when an adapter is attached.
        if (listView != null)
            listView.setAdapter(this);
    }

    public void notifyDataSetChanged(List<? extends BaseItem> newList) {
        // The new list is copied, so the caller keeps ownership of the one passed in.
        this.items = new ArrayList<>(newList);
        notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        // An adapter must report at least one type, so an empty list still gives 1.
        return viewTypes.size() > 0 ? viewTypes.size() : 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Example: layouts A, B, A give viewTypes [A, B], so row 2 is type 0 and row 1 is type 1.
        int layout = items.get(position).getLayoutId();
        return viewTypes.indexOf(layout);
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public BaseItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids change when rows are inserted or removed.
        return position;
    }

    public void addItem(BaseItem item) {
        items.add(item);
        notifyDataSetChanged();
    }

    public void addAllItems(List<BaseItem> items) {
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public List<BaseItem> getAllItems() {
        // Returns the live list, not a copy; edits made through it are not shown until a notify
        // call.
        return items;
    }

    public void removeItem(BaseItem item) {
        // Removal goes by equals and drops only the first match.
        items.remove(item);
        notifyDataSetChanged();
    }

    public void removeAllItems() {
        notifyDataSetChanged(new ArrayList<BaseItem>());
    }

    public void toggleItemCheck(int position) {
        checkItem(position, !items.get(position).isChecked());
    }

    public void checkItem(int position, boolean check) {
        items.get(position).setChecked(check);
        if (listView != null) {
            try {
                // children are indexed relative to the first visible position
                BaseItemView toCheck = (BaseItemView) listView.getChildAt(position - listView.getFirstVisiblePosition());
                if (toCheck != null)
                    toCheck.setChecked(check);
            } catch (ClassCastException e) {
                // the current child isn't a BaseItemView
            }
        }
    }

    public void checkAll(boolean check) {
        for (BaseItem item : items) {
            item.setChecked(check);
        }
        if (listView != null) {
            // The loop runs to the list's full count, but getChildAt returns null past the visible
            // children, so only on-screen rows are touched; the item flags were already set above.
            for (int i = 0; i < listView.getCount(); i++) {
                if (listView.getChildAt(i) != null) {
                    try {
                        ((BaseItemView) listView.getChildAt(i)).setChecked(check);
                    } catch (ClassCastException e) {
                        // the current child isn't a BaseItemView
                    }
                }
            }
        }
    }


    /**
     * Like the two getters below, this builds a new list in display order; checked items that are
     * disabled are left out.
     */
    public List<BaseItem> getCheckedAndEnabled() {
        List<BaseItem> list = new ArrayList<>();
        for (BaseItem item : items) {
            if (item.isChecked() && !item.isDisabled())
                list.add(item);
        }
        return list;
    }

    public List<BaseItem> getChecked() {
        List<BaseItem> list = new ArrayList<>();
        for (BaseItem item : items) {
            if (item.isChecked())
                list.add(item);
        }
        return list;
    }

    public List<BaseItem> getDisabled() {
        List<BaseItem> list = new ArrayList<>();
        for (BaseItem item : items) {
            if (item.isDisabled())
                list.add(item);
        }
        return list;
    }

    private void countViewTypes() {
        List<Integer> layoutIds = new ArrayList<>();
        for (BaseItem item : items) {
            Integer layoutId = item.getLayoutId();
            if (!layoutIds.contains(layoutId))
                layoutIds.add(layoutId);
        }
        viewTypes = layoutIds;
    }

    public void setOnReachingTopListener(OnReachingTopListener listener) {
        // Each setter installs a fresh ScrollListener, replacing any earlier one and resetting its
        // state; the listener reads both callback fields, so one instance serves both.
        if (listView != null)
            listView.setOnScrollListener(new ScrollListener());
        reachingTopListener = listener;
    }

    public void setOnReachingBottomListener(OnReachingBottomListener listener) {
        if (listView != null)
            listView.setOnScrollListener(new ScrollListener());
        reachingBottomListener = listener;
    }

    public interface OnReachingTopListener {

        /**
         * The boolean returned by either callback is ignored by the scroll listener.
         */
        boolean OnReachingTop();

    }

    public interface OnReachingBottomListener {

        boolean OnReachingBottom();

    }

    protected class ScrollListener implements AbsListView.OnScrollListener {

        /**
         * True only from a touch or fling start until idle, so onScroll calls caused by layout or
         * by code fire no callbacks.
         */
        protected boolean isScrolling = false;
        protected boolean isScrollingUp = true;
        protected int mLastFirstVisibleItem = 0;


        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            boolean scrollChanged = true;
            // Uses the list's own first visible position rather than the argument; a subclass may
            // override it.
            int currentFirstVisibleItem = getCurrentFirstVisibleItem();
            if (currentFirstVisibleItem > mLastFirstVisibleItem)
                isScrollingUp = false;
            else if (currentFirstVisibleItem < mLastFirstVisibleItem)
                isScrollingUp = true;
            else
                scrollChanged = false;
            mLastFirstVisibleItem = currentFirstVisibleItem;
            if (isScrolling && scrollChanged) {
                if (isScrollingUp && firstVisibleItem <= 4) {
                    if (reachingTopListener != null)
                        reachingTopListener.OnReachingTop();
                } else if (!isScrollingUp && firstVisibleItem + visibleItemCount >= items.size() - 5) {
                    if (reachingBottomListener != null)
                        reachingBottomListener.OnReachingBottom();
                }
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState == SCROLL_STATE_IDLE) {
                isScrolling = false;
            } else if (scrollState == SCROLL_STATE_FLING || scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                isScrolling = true;
            }
        }

        protected int getCurrentFirstVisibleItem() {
            return listView.getFirstVisiblePosition();
        }
    }

}
