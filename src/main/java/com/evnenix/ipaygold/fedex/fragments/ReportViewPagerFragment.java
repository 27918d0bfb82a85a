/*
 * Gives report screens a three-page pager of invoices, deals and statistics, where each PAGE
 * constant's ordinal is its pager position and its resId is the tab title. setupViewPager builds
 * an adapter that maps positions to page layouts and hands each inflated page to the subclass's
 * initPage. After that, the helper methods select, look up or rebuild pages by PAGE.
 * setupViewPager needs mLayout already inflated and must run before any other helper, since they
 * all use mViewPager or mPagerAdapter.
 */
package com.evnenix.ipaygold.fedex.fragments;

import android.view.View;

import com.evnenix.ipaygold.fedex.R;
import com.evnenix.ipaygold.fedex.adapters.MyPagerAdapter;
import com.evnenix.ipaygold.fedex.screens.DealsScreen;
import com.evnenix.ipaygold.fedex.screens.InvoicesScreen;
import com.evnenix.ipaygold.fedex.views.MyViewPager;

import java.util.List;

public abstract class ReportViewPagerFragment extends ActionBarFragment implements DealsScreen.OnDealClickedListener,
        InvoicesScreen.OnInvoiceClickedListener {

    public enum PAGE {
        INVOICES(R.string.reports_tab_invoices),
        DEALS(R.string.reports_tab_deals),
        STATISTICS(R.string.reports_tab_statistics);

        private final int resId;

        private PAGE(int resId) {
            this.resId = resId;
        }

        public int getResId() {
            return resId;
        }

        /**
         * Throws ArrayIndexOutOfBoundsException for any position outside 0 to 2.
         */
        public static PAGE ordinalToPage(int ordinal) {
            return values()[ordinal];
        }
    }

    protected MyPagerAdapter<PAGE> mPagerAdapter;
    protected MyViewPager mViewPager;

    // ///////////////////////////////////////////////////////////////////////////////////
    // //// ViewPager Methods
    // ///////////////////////////////////////////////////////////////////////////////////
    protected void selectPage(PAGE page) {
        mViewPager.setCurrentItem(page.ordinal());
    }

    protected void setSwipeEnabled(boolean enable) {
        mViewPager.setSwipeEnabled(enable);
    }

    /**
     * Detaching the adapter and attaching it again makes the pager rebuild its pages from the
     * replaced items. The view then returns to the first page.
     */
    protected void notifyDataSetChanged(List<PAGE> newItems) {
        mPagerAdapter.replaceAll(newItems);
        mViewPager.setAdapter(null);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setCurrentItem(0);
    }

    /**
     * Create the pager adapter and attach it to the view pager.
     */
    protected void setupViewPager() {
        // create pages
        mPagerAdapter = new MyPagerAdapter<PAGE>(context) {

            // ///////////////////////////////////////////////////////////////////////////////////
            // //// MyPagerAdapter Methods
            // ///////////////////////////////////////////////////////////////////////////////////
            @Override
            public void initView(View v, PAGE item, int position) {
                ReportViewPagerFragment.this.initPage(v, item, position);
            }

            @Override
            public int getViewResId(int position) {
                // Maps position to layout by ordinal; for example, position 1 gives DEALS and
                // R.layout.screen_deals.
                int resId = 0;
                switch (PAGE.ordinalToPage(position)) {
                    case INVOICES:
                        resId = R.layout.screen_invoices;
                        break;
                    case DEALS:
                        resId = R.layout.screen_deals;
                        break;
                    case STATISTICS:
                        resId = R.layout.screen_statistics;
                        break;
                    default:
                        break;
                }

                return resId;
            }

            @Override
            public int getCount() {
                // The page count is fixed at the number of PAGE constants, three.
                return PAGE.values().length;
            };

            @Override
            public PAGE getItem(int position) {
                return PAGE.ordinalToPage(position);
            }

        };

        mViewPager = (MyViewPager) mLayout.findViewById(R.id.pager);
        mViewPager.setAdapter(mPagerAdapter);
    }

    /**
     * Subclasses fill in each page's view after the adapter inflates it for the given item and
     * position.
     */
    protected abstract void initPage(View v, PAGE item, int position);

    protected View getPage(PAGE page) {
        // Asks the adapter for the view at that page's position.
        return mPagerAdapter.getView(page.ordinal());
    }

    protected PAGE whichPageVisible() {
        return PAGE.ordinalToPage(mViewPager.getCurrentItem());
    }

    /**
     * Something on the current page should be shown.
     */
    protected abstract void onPageIn(PAGE page);

}
