/*
 * Base for the app's fragments. It tracks whether the fragment is really on screen and gives
 * subclasses helpers for showing views and progress, cancelling network requests and hearing about
 * data changes. A view pager calls onPageIn and onPageOut to set the selected flag. While the page
 * is selected, onResume and onStop turn that flag into onFragmentBecomesVisible and
 * onFragmentBecomesInvisible. A progress call made while the fragment is not visible is retried
 * once after a delay. Requests are cancelled on destroy using the tags from getTags, and a
 * receiver live between onResume and onPause forwards data-change broadcasts to onDataChanged.
 */
package com.evnenix.ipaygold.fedex.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.evnenix.ipaygold.fedex.activities.BaseActivityWithAudioIc;
import com.evnenix.ipaygold.fedex.activities.MyApplication;
import com.evnenix.ipaygold.fedex.network.MyVolleyRequests;
import com.evnenix.ipaygold.fedex.network.NetworkUtilities;
import com.evnenix.ipaygold.fedex.utils.Logger;
import com.evnenix.ipaygold.fedex.utils.Utilities;

import java.util.List;

/**
 * Base class for the app's fragments
 */
public abstract class BaseFragment extends Fragment {
    /**
     * The host activity. It is set in onAttach and cleared to null in onDetach, so the helpers
     * that use it assume the fragment is attached.
     */
    protected FragmentActivity context;
    /**
     * True between onViewCreated and onDestroyView. onPageIn and showProgress wait on it.
     */
    private boolean isViewCreated = false;
    protected View mLayout;
    /**
     * Set by the pager through onPageIn and onPageOut. It decides whether onResume and onStop
     * change visibility.
     */
    private boolean isCurrentSelected = false;
    /**
     * Set true only in onFragmentBecomesVisible. It is cleared by onFragmentBecomesInvisible and
     * by onPause.
     */
    private boolean isVisible = false;
    /**
     * Guards closeScreen, so a second close during the out animation does not start another one.
     */
    private boolean isClosingScreen = false;
    private DataChangeBroadcastReceiver dataChangeReceiver = new DataChangeBroadcastReceiver();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Throws ClassCastException if the host is not a FragmentActivity.
        context = (FragmentActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps this instance across configuration changes, so the fields here survive the
        // activity being recreated. onAttach then supplies the new activity.
        setRetainInstance(true);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Logger.logE(getClass().getSimpleName(), "FRAGMENT VIEW CREATED");
        isViewCreated = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        Logger.logE(getClass().getSimpleName(), "FRAGMENT RESUMED");

        // Only the selected page becomes visible on resume. The other pages in the pager stay
        // invisible.
        if (isCurrentSelected)
            onFragmentBecomesVisible();

        context.registerReceiver(dataChangeReceiver, new IntentFilter("com.evnenix.ipos.ACTION_BROADCAST_DATA_CHANGED"));
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.logE(getClass().getSimpleName(), "FRAGMENT PAUSED");
        // Visibility drops at pause, but the invisible hook runs only at stop. Between the two,
        // isVisible is already false while onFragmentBecomesInvisible has not yet run.
        isVisible = false;

        context.unregisterReceiver(dataChangeReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.logE(getClass().getSimpleName(), "FRAGMENT STOPPED");

        if (isCurrentSelected)
            onFragmentBecomesInvisible();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger.logE(getClass().getSimpleName(), "FRAGMENT VIEW DESTROYED");
        isViewCreated = false;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        Logger.logE(getClass().getSimpleName(), "FRAGMENT DETACHED");
        context = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.logE(getClass().getSimpleName(), "FRAGMENT DESTROYED");

        // Cancels the requests named by this fragment's getTags.
        cancelThreads();
    }

    public boolean onBackPressed() {
        return false;
    }

    protected boolean openScreen(final View screen, int inAnimationId) {
        boolean ans = false;
        // When the screen is already visible nothing changes and false is returned, so the
        // animation is not replayed.
        if (screen.getVisibility() != View.VISIBLE) {
            screen.setVisibility(View.VISIBLE);
            // An id of 0 or below shows the view without animation.
            if (inAnimationId > 0) {
                Animation anim = AnimationUtils.loadAnimation(context, inAnimationId);
                screen.startAnimation(anim);
            }

            Utilities.closeKeyboard(screen);
            ans = true;
        }
        return ans;
    }

    protected boolean closeScreen(final View screen, int outAnimationId) {
        // Returns false only when the screen is already hidden. While a close animation is running
        // it returns true without starting another.
        boolean ans = true;
        if (screen.getVisibility() != View.VISIBLE)
            ans = false;
        else if (!isClosingScreen) {
            if (outAnimationId > 0) {
                // With an animation, the view stays visible until onAnimationEnd hides it and
                // clears the flag. Without one, it is hidden at once and the flag is never set.
                isClosingScreen = true;
                Animation anim = AnimationUtils.loadAnimation(context, outAnimationId);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        screen.setVisibility(View.GONE);
                        isClosingScreen = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                screen.startAnimation(anim);
            } else
                screen.setVisibility(View.GONE);
        }
        return ans;
    }

    protected boolean isScreenVisible(final View screen) {
        return screen != null && screen.getVisibility() == View.VISIBLE ? true : false;
    }


    protected void showProgress() {
        // When the fragment is not visible yet, one retry is scheduled 500 ms later, but only if
        // the view exists. If it is still not visible then, the request is dropped. For example, a
        // call made from onCreateView schedules nothing, because onViewCreated has not run yet.
        if (!isVisible) {
            if (isViewCreated) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isVisible) {
                            showProgress();
                        }
                    }
                }, 500);
            }

            return;
        }
        // NullPointerException is caught as well, so a null context after detach is ignored.
        try {
            ((BaseActivityWithAudioIc) context).showProgress();
        } catch (ClassCastException ignored) {
        } catch (NullPointerException ignored) {
        }
    }

    protected void showProgress(final boolean overShadow) {
        // Same single-retry rule as showProgress(), with overShadow captured for the retry.
        if (!isVisible) {
            if (isViewCreated) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isVisible) {
                            showProgress(overShadow);
                        }
                    }
                }, 500);
            }

            return;
        }
        try {
            ((BaseActivityWithAudioIc) context).showProgress(overShadow);
        } catch (ClassCastException ignored) {
        } catch (NullPointerException ignored) {
        }
    }

    protected void showProgress(final boolean overShadow, final int textResId) {
        // Same single-retry rule, with both arguments captured for the retry.
        if (!isVisible) {
            if (isViewCreated) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isVisible) {
                            showProgress(overShadow, textResId);
                        }
                    }
                }, 500);
            }

            return;
        }
        try {
            ((BaseActivityWithAudioIc) context).showProgress(overShadow, textResId);
        } catch (ClassCastException ignored) {
        } catch (NullPointerException ignored) {
        }
    }

    protected void dismissProgress() {
        // Not gated on visibility, so progress can still be dismissed after the fragment is
        // hidden.
        try {
            ((BaseActivityWithAudioIc) context).dismissProgress();
        } catch (ClassCastException ignored) {
        } catch (NullPointerException ignored) {
        }
    }

    /**
     * Called when the fragment is shown on the screen
     */
    protected void onFragmentBecomesVisible() {
        if (context == null)
            Logger.logE(getClass().getSimpleName(), "FRAGMENT BECAME VISIBLE WITH A NULL CONTEXT");
        Logger.logE(getClass().getSimpleName(), "FRAGMENT BECAME VISIBLE");

        Logger.onScreenOpen(getClass());
        isVisible = true;

    }


    /**
     * Called when the fragment is no longer shown on the screen
     */
    protected void onFragmentBecomesInvisible() {
        Logger.logE(getClass().getSimpleName(), "FRAGMENT BECAME INVISIBLE");
        isVisible = false;
    }

    /**
     * Calling this method when view pager fragment page is shown to the user.
     * Note: it might be called before its view is created, in which case it retries later
     */
    public void onPageIn() {
        // The page is marked selected first, so onResume also treats it as visible. Until the view
        // exists, this method re-posts itself every 200 ms with no limit.
        isCurrentSelected = true;
        if (!isViewCreated) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    onPageIn();
                }
            }, 200);

            return;
        }

        onFragmentBecomesVisible();
    }


    /**
     * Calling this method when view pager fragment page is just going away
     */
    public void onPageOut() {

        /**
         * Closing the keyboard if it is open
         */
        if (mLayout != null)
            Utilities.closeKeyboard(mLayout);

        isCurrentSelected = false;
        // The invisible hook runs even if the page never became visible.
        onFragmentBecomesInvisible();
    }


    /**
     * Returns true if the fragment is visible
     */
    protected boolean isFragmentVisible() {
        return isVisible;
    }

    private boolean cancelThreads(final List<MyVolleyRequests.TAGS> threadTags) {
        boolean ans = true;

        // No tags counts as success. Every tag is tried even after one fails, and the result is
        // false if any cancel reported failure.
        if (threadTags == null || threadTags.isEmpty())
            ans = true;
        else {
            for (final MyVolleyRequests.TAGS threadTag : threadTags) {
                if (!NetworkUtilities.getInstance(context).cancelThreads(threadTag))
                    ans = false;
            }
        }

        return ans;
    }

    /**
     * Tags of the requests this fragment starts. An empty list means nothing is cancelled on
     * destroy.
     */
    protected abstract List<MyVolleyRequests.TAGS> getTags();

    /**
     * This will cancel all of the running threads corresponding to the passed tags that this
     * fragment is using
     */
    protected boolean cancelThreads() {
        return cancelThreads(getTags());
    }

    /**
     * This will cancel the running thread for the thread tag passed and only stop that thread
     */
    protected boolean cancelThread(final MyVolleyRequests.TAGS tag) {
        boolean ans = true;

        // A null tag is treated as success and nothing is cancelled.
        if (tag == null)
            ans = true;
        else {
            if (!NetworkUtilities.getInstance(context).cancelThreads(tag)) {
                ans = false;
            }
        }

        return ans;
    }

    /**
     * Called when the content of a static data is changed
     */
    protected void onDataChanged(final MyApplication.DATA_TYPE dataType) {
    }


    private class DataChangeBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra is a DATA_TYPE ordinal. A missing extra gives -1 and is ignored, and a
            // null result from fromOrdinal is dropped too.
            int index = intent.getIntExtra("data_type", -1);
            if (index >= 0) {
                MyApplication.DATA_TYPE dataType = MyApplication.DATA_TYPE.fromOrdinal(index);

                if (dataType != null) {
                    onDataChanged(dataType);
                }
            }
        }
    }
}
