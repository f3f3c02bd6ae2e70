package com.torvinor.module.platform.http;

import com.landaren.combo.support.ToastUtils;
import com.torvinor.framework.utils.ComboLog;

import rx.Subscriber;

/**
 * An RxJava subscriber for one request: each value goes to {@link #call}, an error to
 * {@link #handleOnError} (logged by default). Java, so that Kotlin subclasses may take the value
 * as nullable or not.
 */
public abstract class SimpleSubscriber<T> extends Subscriber<T> {

    public abstract void call(T t);

    public void handleOnError(Throwable e) {
        ComboLog.e("request failed", e);
    }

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

    /**
     * Called from {@link #handleOnError} once the error is dealt with: true stops this subscriber,
     * so a source that keeps emitting (a sign-in agent's token stream) sends it nothing more.
     */
    protected void interruptOnError(boolean interrupt) {
        if (interrupt) unsubscribe();
    }

    protected void showToast(String message) {
        ToastUtils.show(message);
    }
}
