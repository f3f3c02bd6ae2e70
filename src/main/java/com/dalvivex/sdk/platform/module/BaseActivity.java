package com.dalvivex.sdk.platform.module;

import android.content.Intent;
import android.text.TextUtils;
import android.view.MotionEvent;

import com.dalvivex.sdk.platform.SdkActivity;
import com.dalvivex.sdk.platform.module.login.LoginManager;
import com.landaRen.support.utils.ActivityManager;

/**
 * One screen of the platform SDK. It is not an Android activity: the {@link SdkActivity} host
 * builds it from the class named in its "model" extra (through the constructor taking the host
 * and its intent) and hands it the activity's lifecycle, back key and touches.
 * Java, so that screens may read {@code backModel} as a field and override its getter.
 */
public abstract class BaseActivity {
    /** Extra naming the screen to show when this one is left with back. */
    public static final String EXTRA_BACK_MODEL = "back_model";

    protected final SdkActivity mSdkActivity;
    protected final Intent intent;
    protected String backModel;

    public BaseActivity(SdkActivity sdkActivity) {
        this(sdkActivity, sdkActivity.getIntent());
    }

    public BaseActivity(SdkActivity sdkActivity, Intent intent) {
        this.mSdkActivity = sdkActivity;
        this.intent = intent == null ? new Intent() : intent;
        this.backModel = this.intent.getStringExtra(EXTRA_BACK_MODEL);
    }

    public SdkActivity getSdkActivity() {
        return mSdkActivity;
    }

    /** Called by the host once the screen is built: the screen counts as open. */
    public void onCreate() {
        ActivityManager.getInstance().onCreate(getClass().getName(), mSdkActivity);
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** Called by the host once it is gone: when no SDK screen is left open, the listener hears of it. */
    public void onDestroy() {
        ActivityManager.getInstance().onDestroy(getClass().getName(), mSdkActivity);
    }

    /** True when the screen handled the back key itself. */
    public boolean interceptBackPressed() {
        return false;
    }

    /**
     * Leaves the screen: opens {@link #getBackModel()} (with {@link #getBackData()}'s extras) in a
     * new host when there is one, then closes this host. {@code clearTop} also clears the hosts
     * above an existing one.
     */
    public void onBackPressed(boolean clearTop) {
        String back = getBackModel();
        if (!TextUtils.isEmpty(back)) {
            Intent data = getBackData();
            Intent next = data == null ? new Intent() : new Intent(data);
            next.setClass(mSdkActivity, SdkActivity.class);
            next.putExtra(SdkActivity.EXTRA_MODEL, back);
            if (clearTop) next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mSdkActivity.startActivity(next);
        }
        mSdkActivity.finish();
    }

    /** The screen that back leads to; null or empty closes the SDK screens instead. */
    public String getBackModel() {
        return backModel;
    }

    /** Extras handed to the back screen. */
    public Intent getBackData() {
        return null;
    }

    /** Closes this screen's host. */
    public void finish() {
        mSdkActivity.finish();
    }

    /** The player closed the screen: its host closes and the login under way is cancelled. */
    public void doCancel() {
        mSdkActivity.finish();
        LoginManager.getInstance().loginCancel();
    }

    public boolean dispatchTouchEvent(MotionEvent ev) {
        return mSdkActivity.superDispatchTouchEvent(ev);
    }

    /** The transition played when the host finishes. */
    public void onExitAnim() {
        mSdkActivity.overridePendingTransition(0, 0);
    }
}
