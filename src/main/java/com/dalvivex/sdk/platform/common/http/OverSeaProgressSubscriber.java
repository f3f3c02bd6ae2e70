package com.dalvivex.sdk.platform.common.http;

import android.app.Activity;

import com.dalvivex.sdk.platform.common.utils.OSTools;
import com.google.gson.JsonParseException;
import com.landaRen.support.http.APIException;
import com.landaren.combo.plugin.ui.ReplaceableUIManager;
import com.torvinor.openapi.ComboApplication;

import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.UnknownHostException;

import rx.Subscriber;

/**
 * A subscriber for a request made from a screen: a loading toast with {@link #getNoticeText()}
 * stays up while it runs, the value goes to {@link #call}, and an error is shown as a toast
 * (the server's message for an API error, a network text otherwise) unless
 * {@link #handleOnError} is overridden. Java, so that subclasses may declare types nullable or not.
 */
public abstract class OverSeaProgressSubscriber<T> extends Subscriber<T> {
    private boolean showing;

    public abstract void call(T t);

    /** The text beside the loading indicator; null for the default "please wait" text. */
    protected String getNoticeText() {
        return null;
    }

    /** The text shown for an API error instead of the server's message; null keeps the message. */
    protected String getAPIExceptionShow() {
        return null;
    }

    @Override
    public void onStart() {
        Activity activity = ComboApplication.getCurrentActivity();
        if (activity == null || activity.isFinishing()) return;
        String text = getNoticeText();
        ReplaceableUIManager.INSTANCE.showToastWithLoading(
                text == null || text.isEmpty() ? OSTools.getString("phone_message_request") : text);
        showing = true;
    }

    @Override
    public void onNext(T t) {
        call(t);
    }

    @Override
    public void onCompleted() {
        dismissDialog();
    }

    @Override
    public void onError(Throwable e) {
        dismissDialog();
        handleOnError(e);
    }

    protected void handleOnError(Throwable t) {
        showToast(errorText(t));
    }

    /** What the user is told about {@code t}. */
    protected String errorText(Throwable t) {
        if (t instanceof APIException) {
            String shown = getAPIExceptionShow();
            return shown != null ? shown : t.getMessage();
        }
        if (t instanceof InterruptedIOException) return OSTools.getString("network_time_out");
        if (t instanceof UnknownHostException || t instanceof ConnectException) {
            return OSTools.getString("login_failed");
        }
        if (t instanceof JsonParseException) return OSTools.getString("network_json_error");
        return t == null || t.getMessage() == null ? OSTools.getString("login_failed") : t.getMessage();
    }

    /**
     * Called from {@link #handleOnError} once the error is dealt with: true drops the loading
     * toast and stops this subscriber, so a source that keeps emitting sends it nothing more.
     */
    protected void interruptOnError(boolean interrupt) {
        if (!interrupt) return;
        dismissDialog();
        unsubscribe();
    }

    protected void showToast(String msg) {
        if (msg != null && !msg.isEmpty()) ReplaceableUIManager.INSTANCE.showToast(msg, "negative");
    }

    protected void dismissDialog() {
        if (!showing) return;
        showing = false;
        ReplaceableUIManager.INSTANCE.closeToastWithLoading();
    }
}
