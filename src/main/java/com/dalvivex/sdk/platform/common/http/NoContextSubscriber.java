package com.dalvivex.sdk.platform.common.http;

import android.util.Log;

import rx.Subscriber;

/**
 * A subscriber for work that has no screen to show progress or errors on: the value goes to
 * {@link #call}, an error to {@link #handleOnError}, which only logs it unless overridden.
 * Java, so that subclasses may declare the value and error nullable or not.
 */
public abstract class NoContextSubscriber<T> extends Subscriber<T> {
    private static final String TAG = "NoContextSubscriber";

    public abstract void call(T t);

    @Override
    public void onNext(T t) {
        call(t);
    }

    @Override
    public void onError(Throwable e) {
        handleOnError(e);
    }

    @Override
    public void onCompleted() {
    }

    protected void handleOnError(Throwable throwable) {
        Log.w(TAG, "request failed", throwable);
    }
}
