/*
 * Gathers lifetimes from a batch of MyRequest objects and reports their average once a set number
 * have finished. insertRequest attaches a finish listener to each request. Every finish adds a
 * positive lifetime to a concurrent queue, and when the queue size equals the expected count the
 * listener receives the average.
 */
package com.telvinex.android.myvolley.toolbox;

import android.content.Context;

import com.telvinex.android.myvolley.requests.MyRequest;
import com.telvinex.android.myvolley.responses.ResponseListener;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class LifetimeCalc {

    private Queue<Long> lifetimes;
    private int expectedRequests;
    private boolean includeTimeInQueue = false;
    OnCalculatorFinishListener listener;

    public LifetimeCalc(int expectedRequestsInBatch, boolean includeTimeInQueue, OnCalculatorFinishListener listener) {
        this.listener = listener;
        // A batch size of zero or less is treated as 1, so the first positive lifetime fires the
        // listener.
        if(expectedRequestsInBatch < 1 ){
            expectedRequestsInBatch = 1;
        }
        this.expectedRequests = expectedRequestsInBatch;
        lifetimes = new ConcurrentLinkedQueue<Long>();
        this.includeTimeInQueue = includeTimeInQueue;
    }

    public void insertRequest(MyRequest<?> request){
        if(request != null) {
            request.setLifeTimeIncludeTimeInQueue(includeTimeInQueue);
            request.setOnRequestFinishListener(new OnRequestFinished() );
        }
    }

    public double getAverageLifetime(){
        if(lifetimes.isEmpty()) {
            return 0;
        }

        long sumLifetimes = 0;

        for(long rt : lifetimes){
            sumLifetimes += rt;
        }

        // Example: lifetimes of 100, 200 and 400 give 700 / 3, about 233.33. An empty queue gives
        // 0.
        return (double) sumLifetimes / lifetimes.size();
    }

    public void setOnCalculatorFinishListener(OnCalculatorFinishListener listener){
        this.listener = listener;
    }

    private class OnRequestFinished implements MyRequest.OnRequestFinishedListener {

        @Override
        public void onRequestFinished(MyRequest<?> finishedRequest) {
            // A null request counts as -1. Like any lifetime of zero or less it is not recorded,
            // so it never moves the batch toward completion.
            final long lifeTime = finishedRequest != null
                    ? finishedRequest.getLifetime()
                    : -1;

            if(lifeTime > 0) {
                lifetimes.add(lifeTime);
            }

            final double avgLifetime = getAverageLifetime();

            // The test is equality, not at-least, so a request that finishes after the queue has
            // passed the expected size does not fire the listener.
            if(lifetimes.size() == expectedRequests
                    && listener != null) {


                // Calls onCalculationFinished directly, so the context check in
                // ResponseListener.onResponse(T, boolean) is not applied.
                listener.onCalculationFinished(avgLifetime);
            }
        }
    }

    /**
     * Also works as a Volley Response.Listener<Double>: onResponse hands any non-null average to
     * the same abstract callback and ignores null.
     */
    public static abstract class OnCalculatorFinishListener extends ResponseListener <Double> {

        public OnCalculatorFinishListener(Context context){
            super(context);
        }

        @Override
        public void onResponse(Double avgLifetime) {
            if(avgLifetime != null) {
                onCalculationFinished(avgLifetime.doubleValue());
            }
        }

        public abstract void onCalculationFinished(double averageLifetime);
    }
}
