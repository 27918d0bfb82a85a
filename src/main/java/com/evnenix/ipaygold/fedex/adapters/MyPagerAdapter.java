package com.evnenix.ipaygold.fedex.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager over items of type T whose pages are inflated layouts. Each page is inflated from
 * getViewResId, kept for getView and only then filled by initView.
 */
public abstract class MyPagerAdapter<T> extends PagerAdapter {

    protected Context context;
    protected LayoutInflater mInflater;
    protected List<T> items = new ArrayList<T>();
    private SparseArray<View> views = new SparseArray<View>();

    public MyPagerAdapter(Context context) {
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
    }

    /**
     * Fills the page view of an item.
     */
    public abstract void initView(View v, T item, int position);

    /**
     * @return the layout of the page at this position
     */
    public abstract int getViewResId(int position);

    @Override
    public int getCount() {
        return items.size();
    }

    public T getItem(int position) {
        return items.get(position);
    }

    public void replaceAll(List<T> newItems) {
        items.clear();
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    /**
     * @return the page view at this position, or null if that page is not instantiated
     */
    public View getView(int position) {
        return views.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = mInflater.inflate(getViewResId(position), container, false);
        container.addView(view);
        // Stored before initView, so getView already finds the page while it is being filled.
        views.put(position, view);
        initView(view, getItem(position), position);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        if (views.get(position) == object) {
            views.remove(position);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
