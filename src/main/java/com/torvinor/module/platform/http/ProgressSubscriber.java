package com.torvinor.module.platform.http;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

import com.landaRen.support.http.APIException;
import com.landaren.combo.language.MultiLangManager;
import com.torvinor.openapi.ComboApplication;

/**
 * A {@link SimpleSubscriber} that shows a waiting dialog ({@link #getNoticeText}) on the current
 * activity from start until the request completes or fails.
 */
public abstract class ProgressSubscriber<T> extends SimpleSubscriber<T> {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private AlertDialog dialog;

    public String getNoticeText() {
        return MultiLangManager.INSTANCE.getString("loading");
    }

    /** The text shown for an API error instead of the server's message; null keeps the message. */
    public String getAPIExceptionShow() {
        return null;
    }

    /** Beyond the log, an API error is shown to the player. */
    @Override
    public void handleOnError(Throwable e) {
        super.handleOnError(e);
        if (e instanceof APIException) {
            String shown = getAPIExceptionShow();
            String text = shown != null ? shown : e.getMessage();
            if (text != null && !text.isEmpty()) MAIN.post(() -> showToast(text));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        MAIN.post(() -> {
            Activity activity = ComboApplication.getCurrentActivity();
            if (activity == null || activity.isFinishing() || isUnsubscribed()) {
                return;
            }
            dialog = new AlertDialog.Builder(activity).setMessage(getNoticeText()).setCancelable(false).create();
            dialog.show();
        });
    }

    @Override
    public void onCompleted() {
        dismiss();
    }

    @Override
    public void onError(Throwable e) {
        dismiss();
        super.onError(e);
    }

    protected void dismiss() {
        MAIN.post(() -> {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        });
    }
}
