/*
 * Base fragment that listens for card-reader callbacks broadcast by the host activity and turns
 * each one into a call to an abstract hook that subclasses implement. The receiver is registered
 * in onResume and removed in onPause, so events arrive only while the fragment is resumed. Swipe
 * results pass through only while swipes are noticed. The flag starts out ignoring swipes and
 * onPageOut sets it back, so a subclass must call noticeSwipes before it waits for a card. The
 * query and command helpers forward to the host, which must be a BaseReaderActivity for them to
 * take effect.
 */
package com.evnenix.ipaygold.fedex.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.evnenix.ipaygold.fedex.activities.BaseReaderActivity;
import com.evnenix.ipaygold.fedex.readerutils.CardObject;

import org.json.JSONException;

public abstract class BaseCardFragment extends ActionBarFragment {
    /**
     * One instance per fragment, so the object onResume registers is the same one onPause
     * unregisters.
     */
    private ReaderBroadcastReceiver readerReceiver = new ReaderBroadcastReceiver();
    /**
     * True means card-swipe success and failure events are dropped. Connection, plug-in, waiting
     * and timeout events are dispatched either way.
     */
    private boolean holdSwipes = true;


    @Override
    public void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter("com.evnenix.ipos.ACTION_BROADCAST_READER_CALLBACKS");
        // Not exported where the system allows it, so other apps cannot send reader events or cards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(readerReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(readerReceiver, filter);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // This must pair with the registration in onResume, because unregistering a receiver that
        // is not registered throws IllegalArgumentException.
        context.unregisterReceiver(readerReceiver);
    }

    protected boolean isReaderConnected() {
        // Stays false, and the two getters below stay null, when the host is not a
        // BaseReaderActivity.
        boolean ans = false;
        try {
            ans = ((BaseReaderActivity) context).isReaderConnected();
        } catch (ClassCastException e) {
        }

        return ans;
    }


    protected BaseReaderActivity.READER_CALLBACKS getReaderStatus() {
        BaseReaderActivity.READER_CALLBACKS ans = null;

        try {
            ans = ((BaseReaderActivity) context).getReaderStatus();
        } catch (ClassCastException e) {
        }

        return ans;
    }

    protected BaseReaderActivity.READER_TYPE getReaderType() {
        BaseReaderActivity.READER_TYPE ans = null;
        try {
            ans = ((BaseReaderActivity) context).getReaderType();
        } catch (ClassCastException e) {
        }
        return ans;
    }

    protected void ignoreSwipes() {
        holdSwipes = true;
    }

    protected void noticeSwipes() {
        holdSwipes = false;
    }

    protected boolean isIgnoringSwipes() {
        return holdSwipes;
    }


    /**
     * Unlike the other helpers, this one catches no ClassCastException, so the host must be a
     * BaseReaderActivity.
     */
    protected void cancelSwipe() {
        ((BaseReaderActivity) context).cancelSwipe();
    }

    @Override
    public void onPageOut() {
        super.onPageOut();
        // Paging away stops swipe delivery, so the page must call noticeSwipes again when it comes
        // back.
        ignoreSwipes();
    }

    /**
     * Asks the activity to prepare the reader for a swipe
     */
    protected boolean waitForSwipe() {
        // Passes back the activity's prepareForSwipe result. It is false when the host is some
        // other type.
        boolean ans = false;
        try {
            ans = ((BaseReaderActivity) context).prepareForSwipe();
        } catch (ClassCastException e) {
        }
        return ans;
    }

    protected boolean refreshReader() {
        boolean ans = false;
        try {
            ans = ((BaseReaderActivity) context).tryToRefresh();
        } catch (ClassCastException e) {
        }

        return ans;
    }

    protected abstract void onReaderConnected();

    protected abstract void onReaderDisconnected();

    protected abstract void onReaderPluggedIn();

    protected abstract void onReaderWaitingForSwipe();

    protected abstract void onReaderTimeout(boolean reconnecting);

    protected abstract void onCardSwipeSuccess(final CardObject cardObject);

    protected abstract void onCardSwipeFailure();

    private class ReaderBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {


            // The extra carries an ordinal of READER_CALLBACKS, and it is -1 when the extra is
            // missing.
            int index = intent.getIntExtra("reader_callback_index", -1);

            BaseReaderActivity.READER_CALLBACKS[] callbacks = BaseReaderActivity.READER_CALLBACKS.values();

            // The bounds check drops unknown indexes. With N constants, -1 or N is ignored instead
            // of throwing ArrayIndexOutOfBoundsException.
            if (index >= 0 && index < callbacks.length) {
                BaseReaderActivity.READER_CALLBACKS callback = callbacks[index];

                if (callback != null) {
                    switch (callback) {
                        case onReaderConnected:
                            onReaderConnected();
                            break;
                        case onReaderDisconnected:
                            onReaderDisconnected();
                            break;
                        case onWaitingForSwipe:
                            onReaderWaitingForSwipe();
                            break;
                        case onReaderTimeout:
                            // Only the timeout event reads this flag, which defaults to false.
                            final boolean reconnecting = intent.getBooleanExtra("should_reconnect", false);
                            onReaderTimeout(reconnecting);
                            break;
                        case onCardSwipeSuccess: {

                            // While swipes are held, the card data is not parsed at all. A
                            // JSONException during parsing reaches the subclass as a swipe failure
                            // instead of a success.
                            if (!holdSwipes) {
                                final String json = intent.getStringExtra("should_reconnect");
                                try {
                                    final CardObject cardObject = CardObject.fromJson(json);
                                    onCardSwipeSuccess(cardObject);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    onCardSwipeFailure();
                                }
                            }
                        }
                        break;
                        case onCardSwipeFailure:
                            // Failures are held back the same way as successes.
                            if (!holdSwipes)
                                onCardSwipeFailure();
                            break;
                        case onReaderPluggedIn:
                            onReaderPluggedIn();
                            break;
                    }
                }
            }
        }
    }
}
