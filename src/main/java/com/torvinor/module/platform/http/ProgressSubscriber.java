package com.torvinor.module.platform.http;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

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
