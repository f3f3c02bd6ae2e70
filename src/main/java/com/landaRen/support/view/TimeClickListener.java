package com.landaRen.support.view;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that ignores clicks coming within the interval (500 ms unless given) of the
 * last accepted one, so a double tap does not start an action twice. Java, so that subclasses may
 * take the view as nullable or not.
 */
public abstract class TimeClickListener implements View.OnClickListener {
    private final long interval;
    private long lastClick = 0L;

    public TimeClickListener() {
        this(500L);
    }

    public TimeClickListener(long interval) {
        this.interval = interval;
    }

    @Override
    public final void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (lastClick != 0L && now - lastClick < interval) return;
        lastClick = now;
        onSingleClick(v);
    }

    public abstract void onSingleClick(View v);
}
