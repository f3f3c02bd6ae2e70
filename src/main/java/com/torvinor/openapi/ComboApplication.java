package com.torvinor.openapi;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * The SDK's hold on the host app: its context, the game's activity and the activity on top, kept
 * current from the activity lifecycle once the game activity is registered.
 */
public final class ComboApplication {

    private static Context context;
    private static Activity gameActivity;
    private static Activity currentActivity;
    private static boolean lifecycleRegistered;

    private ComboApplication() {
    }

    public static Context getContext() {
        return context;
    }

    /** The activity on top: an SDK screen while one is shown, otherwise the game's. */
    public static Activity getCurrentActivity() {
        return currentActivity != null ? currentActivity : gameActivity;
    }

    public static void setGameActivity(Activity activity) {
        gameActivity = activity;
        currentActivity = activity;
        context = activity.getApplicationContext();
        if (!lifecycleRegistered) {
            lifecycleRegistered = true;
            activity.getApplication().registerActivityLifecycleCallbacks(new Tracker());
        }
    }

    /** Closes the SDK screen on top, if any; the game's activity stays. */
    public static void finishCurrentSDKActivity() {
        Activity top = currentActivity;
        if (top != null && top != gameActivity && !top.isFinishing()) {
            top.finish();
        }
    }

    private static final class Tracker implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            currentActivity = activity;
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            currentActivity = activity;
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (activity == currentActivity) {
                currentActivity = activity == gameActivity ? null : gameActivity;
            }
            if (activity == gameActivity) {
                gameActivity = null;
            }
        }
    }
}
