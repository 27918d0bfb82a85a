/*
 * Adds text filtering and sorting to RegularItemsAdapter by keeping the full data set in allItems
 * while the inherited items list holds what is shown. Mutators and sorts change allItems and then
 * republish all of it, which also drops any active filter. The filter publishes its matches
 * through the base class so that allItems is left intact. The adapter can feed either an
 * AutoCompleteTextView or a ListView.
 */
package com.evnenix.ipaygold.fedex.adapters;

import android.content.Context;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;

import com.evnenix.ipaygold.fedex.listitems.BaseItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class SearchItemsAdapter extends RegularItemsAdapter implements Filterable {
    private AutoCompleteTextView searchBox;
    /**
     * Full data set; filtering reads it and never changes it.
     */
    private List<BaseItem> allItems = new ArrayList<>();
    MyFilter filter = new MyFilter();

    public SearchItemsAdapter(Context context, List<? extends BaseItem> allItems, AutoCompleteTextView actv) {
        // The base class gets a ListView created here, so its list-based helpers have a non-null
        // list even though rows appear in the text view's dropdown.
        super(context, allItems, new ListView(context));
        this.allItems.addAll(allItems);
        this.searchBox = actv;
        if (searchBox != null)
            searchBox.setAdapter(this);
    }

    public SearchItemsAdapter(Context context, List<? extends BaseItem> allItems, ListView list) {
        super(context, allItems, list);
        this.allItems.addAll(allItems);
        this.searchBox = null;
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
    public void notifyDataSetChanged(List<? extends BaseItem> newList) {
        // Replaces the full set and shows all of it, which replaces any filtered rows.
        allItems = new ArrayList<>(newList);
        super.notifyDataSetChanged(allItems);
    }

    @Override
    public List<BaseItem> getAllItems() {
        return allItems;
    }

    @Override
    public void addItem(BaseItem item) {
        allItems.add(item);
        notifyDataSetChanged(allItems);
    }

    @Override
    public void addAllItems(List<BaseItem> items) {
        allItems.addAll(items);
        notifyDataSetChanged(allItems);
    }


    @Override
    public void removeItem(BaseItem item) {
        allItems.remove(item);
        notifyDataSetChanged(allItems);
    }

    @Override
    public void removeAllItems() {
        notifyDataSetChanged(new ArrayList<BaseItem>());
    }

    public void sort(boolean reversed) {
        // Uses BaseItem's natural order; reversing afterwards gives descending order.
        Collections.sort(allItems);
        if (reversed)
            Collections.reverse(allItems);
        notifyDataSetChanged(allItems);
    }

    public void sortByName(boolean reversed) {
        Collections.sort(allItems, new Comparator<BaseItem>() {
            @Override
            public int compare(BaseItem lhs, BaseItem rhs) {
                // String.compareTo is case-sensitive, so "Zebra" sorts before "apple".
                return lhs.getName().compareTo(rhs.getName());
            }
        });
        if (reversed)
            Collections.reverse(allItems);
        notifyDataSetChanged(allItems);
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    public List<BaseItem> getFilteredList(CharSequence constraint) {
        return filter.getFilteredList(constraint);
    }

    private class MyFilter extends Filter {

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Calls the base overload directly so only the shown list changes; this class's
            // override would overwrite allItems with the matches.
            SearchItemsAdapter.super.notifyDataSetChanged((List<BaseItem>) results.values);
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            ArrayList<BaseItem> FilteredArray = new ArrayList<>();
            if (constraint == null || constraint.length() == 0) {
                results.count = allItems.size();
                // A null or empty query shows every item.
                results.values = allItems;
            } else {// We perform filtering operation
                // Example: " Jo " becomes "jo", so an item named "John" matches by name. An item
                // whose searchable data is "Mary Jones" matches through the word "Jones".
                String constraintText = constraint.toString().toLowerCase(Locale.US).trim();
                for (BaseItem item : allItems) {

                    if (item.getName().toLowerCase(Locale.US).startsWith(constraintText)) {
                        FilteredArray.add(item);
                    } else {
                        String[] fullName = item.getSearchableData().split(" ");
                        for (String word : fullName) {
                            if (word.toLowerCase(Locale.US).startsWith(constraintText)) {
                                FilteredArray.add(item);
                                // Stops at the first matching word so an item is added only once.
                                break;
                            }
                        }
                    }
                }

                results.count = FilteredArray.size();
                results.values = FilteredArray;
            }
            return results;
        }

        public List<BaseItem> getFilteredList(CharSequence constraint) {
            // Runs the same matching on the caller's thread and does not change what the adapter
            // shows.
            return (List<BaseItem>) performFiltering(constraint).values;
        }
    }

}
