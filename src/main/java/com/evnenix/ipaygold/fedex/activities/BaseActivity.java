package com.evnenix.ipaygold.fedex.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.evnenix.ipaygold.fedex.R;
import com.evnenix.ipaygold.fedex.fragments.BaseFragment;
import com.evnenix.ipaygold.fedex.network.NetworkUtilities;
import com.evnenix.ipaygold.fedex.utils.Logger;
import com.evnenix.ipaygold.fedex.views.MyProgressDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * Base Activity for our app
 */
public abstract class BaseActivity extends FragmentActivity {

    /**
     * Return this when finish startActivityForResult
     */
    public static final int RESULT_ERROR = RESULT_FIRST_USER;

    /**
     * Fragments by key. The key is also the fragment manager tag, so the saved key set can find
     * the fragments again after recreation.
     */
    private Map<String, Fragment> fragments = new HashMap<>();

    private MyProgressDialog progressDialog;
    private boolean isConnectionAvailable = false;
    private ConnectionChangeReceiver connectionReceiver = new ConnectionChangeReceiver();

    private boolean enableOnBackExit = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            //restore saved state
            String[] keys = savedInstanceState.getStringArray("fragmentKeySet");
            if (keys != null) {
                for (String key : keys) {
                    // Only fragments added with their key as tag (replaceCurrent or showFragment)
                    // are found here. Otherwise null is stored under the key, and getFragment
                    // treats that key as empty.
                    addFragment(key, (BaseFragment) getSupportFragmentManager().findFragmentByTag(key));
                }
            }
        }

        Logger.onScreenOpen(this.getClass()); //Log the opening of this screen
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Sets the flag before registering the receiver, so isConnectionAvailable is correct
        // before the first broadcast arrives.
        if (!NetworkUtilities.getInstance(this).checkConnection()) //No internet connection
            onInternetConnectionStatusChanged(false);
        else
            onInternetConnectionStatusChanged(true);

        waitForConnection();
    }

    // Save instance state
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // With an empty map this saves a one-element array holding null, so restoring sees a
        // single null key.
        outState.putStringArray("fragmentKeySet", fragments.keySet().toArray(new String[1]));
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onPostCreate. Each registration needs exactly one
        // unregister.
        stopWaitingForConnection();
    }

    @Override
    public void onBackPressed() {
        // Fragments are closed first. The system back runs only when no fragment was visible, and
        // only if enableOnBackExit is set.
        if (!closeFragments()) {
            if (enableOnBackExit)
                super.onBackPressed();
        }
    }

    /**
     * When Connection Status Cahnges
     *
     * @param isConnected
     */
    public void onInternetConnectionStatusChanged(boolean isConnected) {
        isConnectionAvailable = isConnected;
    }

    /**
     * Register receiver for Connection Status Change
     */
    private void waitForConnection() {
        registerReceiver(connectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * unRegister receiver for Connection Status Change
     */
    private void stopWaitingForConnection() {
        unregisterReceiver(connectionReceiver);
    }

    /**
     * Receiver For monitoring the Network
     */
    private class ConnectionChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();

            if (extras != null) {
                // If the extra is absent, getBoolean returns false, so the broadcast counts as
                // connected.
                boolean isConnected = !extras.getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY);
                // getClass() here is the receiver's class, so the log tag is
                // ConnectionChangeReceiver.
                Logger.log(getClass().getSimpleName(), "Internet connectivity is now " + (isConnected ? "available" : "disabled"));
                onInternetConnectionStatusChanged(isConnected);
            }
        }
    }

    /**
     * @return True if an internet connection is available
     */
    public boolean isConnectionAvailable() {
        return isConnectionAvailable;
    }

    /**
     * Set Enable / Disable back button  --> prevent from <code>onBackPressed</code> method from calling super (default)
     *
     * @param enable
     */
    protected void setEnableOnBackPressedExit(boolean enable) {
        this.enableOnBackExit = enable;
    }

    /**
     * Default <code>addFragment(String, BaseFragment, boolean) </code> method with override set to true;
     *
     * @param fragmentKey
     * @param fragment
     * @return
     */
    protected BaseFragment addFragment(String fragmentKey, BaseFragment fragment) {
        return addFragment(fragmentKey, fragment, true);
    }

    /**
     * Default <code>addFragment(String, BaseFragment, boolean, boolean) </code> method without attaching the fragment
     *
     * @param fragmentKey
     * @param fragment
     * @param override
     * @return
     */
    protected BaseFragment addFragment(String fragmentKey, BaseFragment fragment, boolean override) {
        return addFragment(fragmentKey, fragment, override, false);
    }

    /**
     * Adds additional fragments
     *
     * @param key            key of the fragment added
     * @param fragment       The fragment
     * @param override       if false, it will not add the fragment if already exists
     * @param replaceCurrent if this is true and no fragment is stored under the key, the fragment is also
     *                       added to the fragment manager with the key as its tag
     */
    protected BaseFragment addFragment(String key, BaseFragment fragment, boolean override, boolean replaceCurrent) {
        // With no entry, always stores the fragment. With an entry, replaces it only when override
        // is true. The fragment manager is touched only for a new key with replaceCurrent.
        BaseFragment tmpFragment = getFragment(key);
        if (tmpFragment == null) {
            fragments.put(key, fragment);
            if (replaceCurrent)
                getSupportFragmentManager().beginTransaction().add(fragment, key).commit();

            tmpFragment = fragment;
        } else {
            if (override) {
                fragments.put(key, fragment);
                tmpFragment = fragment;
            }
        }
        // With override false and an existing entry, returns the stored fragment and ignores the
        // argument.
        return tmpFragment;
    }

    /**
     * Return a fragment associated with a key
     *
     * @param key
     * @return
     */
    protected BaseFragment getFragment(String key) {
        return (BaseFragment) fragments.get(key);
    }

    /**
     * @return the visible Fragment of none if there isn't
     */
    protected BaseFragment getVisibleFragment() {
        BaseFragment tmpFragment = null;
        // HashMap order is unspecified. If several are visible, any one may be returned.
        for (String key : fragments.keySet()) {
            tmpFragment = (BaseFragment) fragments.get(key);
            if (tmpFragment != null) {
                if (tmpFragment.isVisible()) {
                    return tmpFragment;
                }
            }
        }

        return null;
    }

    /**
     * The key is used as the tag so restoring can find the fragment. A fragment must already be
     * stored under the key.
     */
    protected void showFragment(String key) {
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.fragment_fadein, R.anim.fragment_fadeout)
                .replace(R.id.fragment_container, getFragment(key), key)
                .commit();
    }

    /**
     * Closes all the fragments
     *
     * @return true if there was fragment displayed, false otherwise
     */
    protected boolean closeFragments() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        boolean ans = false;
        // Iterates a copy of the keys because entries are removed from the map inside the loop.
        String[] keys = fragments.keySet().toArray(new String[1]);
        BaseFragment tmpFrag = null;
        for (String key : keys) {
            tmpFrag = getFragment(key);
            if (tmpFrag != null) {
                if (tmpFrag.isVisible()) {
                    ans = true;
                    // A visible fragment that handles back stays. Every other stored fragment is
                    // removed, and ans is still true.
                    if (tmpFrag.onBackPressed()) {
                        continue;
                    }
                }
                ft.remove(tmpFrag);
                fragments.remove(key);
            }
        }
        // All removals go in one transaction, committed even when nothing was removed.
        ft.commit();
        return ans;
    }

    public void showProgress() {
        showProgress(false);
    }

    public void showProgress(boolean isDim) {
        showProgress(isDim, 0);
    }

    public void showProgress(boolean isDim, int titleResId) {
        // Keeps at most one dialog: any previous one is dismissed before a new one is created.
        dismissProgress();

        progressDialog = MyProgressDialog.create(this,
                isDim,
                titleResId);

        progressDialog.show();
    }

    public void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
