/*
 * Base fragment that gives subclasses an options menu and maps item clicks to the BUTTON enum,
 * which subclasses receive through onActionBarItemSelected. A subclass names its menu resource
 * through getMenuId, and the inflated Menu is kept in a field. The remaining helpers forward
 * action-bar icon, loading, timer and drawer requests to the host activity. Each helper does
 * nothing when the host is not the activity type it needs.
 */
package com.evnenix.ipaygold.fedex.fragments;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.evnenix.ipaygold.fedex.R;
import com.evnenix.ipaygold.fedex.activities.ActionBarActivity;
import com.evnenix.ipaygold.fedex.activities.BaseReaderActivity;
import com.evnenix.ipaygold.fedex.activities.DrawerActivity;
import com.evnenix.ipaygold.fedex.utils.Utilities;

public abstract class ActionBarFragment extends BaseFragment {

    public enum BUTTON {
        readerStatus, add, delete, revert, drawer, save, share
    }

    /**
     * Set in onCreateOptionsMenu, so it stays null until the framework first builds the menu.
     */
    protected Menu menu;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //call to onCreateOptionsMenu
        setHasOptionsMenu(true);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        this.menu = menu;

        // A value of zero or below means no menu, so a subclass without one returns 0. The host
        // activity's inflater is used instead of the one passed in.
        int menuId = getMenuId();
        if (menuId > 0) {
            context.getMenuInflater().inflate(menuId, menu);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // The home (up) button is reported as readerStatus, not as a button of its own.
            case android.R.id.home:
                onActionBarItemSelected(BUTTON.readerStatus);
                return true;
			case R.id.add:
				onActionBarItemSelected(BUTTON.add);
				return true;
			case R.id.share:
				onActionBarItemSelected(BUTTON.share);
				return true;
			case R.id.delete:
				onActionBarItemSelected(BUTTON.delete);
				return true;
			case R.id.revert:
				onActionBarItemSelected(BUTTON.revert);
				return true;
			case R.id.save:
				onActionBarItemSelected(BUTTON.save);
				return true;
        }


        // Ids not listed here fall through to the default handling, which returns false so the
        // activity or other fragments can still take them.
        return super.onOptionsItemSelected(item);
    }


    private void setMenuItemsFont() {
		for (int i = 0; i < menu.size(); i++) {
        }
    }


    @Override
    protected void onFragmentBecomesVisible() {
        super.onFragmentBecomesVisible();
    }

    @Override
    protected void onFragmentBecomesInvisible() {
        super.onFragmentBecomesInvisible();
    }


    /**
     * Return a menu resource id, or 0 for no menu.
     */
    protected abstract int getMenuId();

    @SuppressLint("NewApi")
    protected ActionBar getActionBar() {
        // Returns null when Utilities.isNewAPI rejects Honeycomb, so callers must check for null.
        // Otherwise it returns the host activity's framework action bar.
        return Utilities.isNewAPI(Build.VERSION_CODES.HONEYCOMB) ? context.getActionBar() : null;
    }

    protected void setActionBarIcon(int iconResId) {
        // Only ClassCastException is swallowed. The call is a no-op when the host is not an
        // ActionBarActivity, but a null context (before attach or after detach) still throws.
        try {
            ((ActionBarActivity) context).setActionBarIcon(iconResId);
        } catch (ClassCastException e) {
        }
    }

    protected void setActionBarLoadingIcon(boolean visible) {
        try {
            ((ActionBarActivity) context).setActionBarLoadingIcon(visible);
        } catch (ClassCastException e) {
        }
    }

    /**
     * The timer helpers need a BaseReaderActivity host. sec and visible are passed through
     * unchanged.
     */
    protected void startActionBarTimer(final int sec, final boolean visible) {
        try {
            ((BaseReaderActivity) context).startActionBarTimer(sec, visible);
        } catch (ClassCastException e) {
        }
    }

    protected void setActionBarTimerVisible(final boolean visible) {
        try {
            ((BaseReaderActivity) context).setActionBarTimerVisible(visible);
        } catch (ClassCastException e) {
        }
    }

    protected void stopActionBarTimer() {
        try {
            ((BaseReaderActivity) context).stopActionBarTimer();
        } catch (ClassCastException e) {
        }
    }


    /**
     * No-op unless the host is a DrawerActivity.
     */
    protected void setAllowToOpenDrawer(boolean allow) {
        try {
            ((DrawerActivity) context).setAllowToOpenDrawer(allow);
        } catch (ClassCastException e) {
        }
    }


    /**
     * Does nothing by default. Subclasses override it to act on the buttons mapped in
     * onOptionsItemSelected.
     */
    protected void onActionBarItemSelected(BUTTON button) {
    }
}
