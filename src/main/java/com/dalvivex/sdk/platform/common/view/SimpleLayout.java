package com.dalvivex.sdk.platform.common.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvivex.sdk.platform.constants.Icon;
import com.landaRen.support.utils.DrawableUtils;

/**
 * Base of the platform's dialog-like screens: a centred panel ({@link #parent}) with an optional
 * title bar (back and close buttons) above the content that the subclass builds in
 * {@link #getContentView}. Sizes are given in design pixels of a 720-pixel short side ({@link #getPx}). Java, so
 * that subclasses may declare the extras as {@code Any} or {@code Any?}.
 */
public abstract class SimpleLayout extends FrameLayout {

    /** Design width of the screen's short side. */
    private static final float DESIGN_SHORT_SIDE = 720f;

    /** The panel that holds the title bar and the content. */
    protected final RelativeLayout parent;
    private ImageView backView;
    private ImageView closeView;

    /** A panel with a title bar: [title], a back button if [showBack], a close button if [showClose]. */
    public SimpleLayout(Context context, String title, boolean showBack, int height, boolean showClose,
                        boolean fullWidth, Object... exts) {
        super(context);
        parent = new RelativeLayout(context);
        int width = fullWidth ? ViewGroup.LayoutParams.MATCH_PARENT : scale(600);
        addPanel(width, height);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(titleBar(context, title, showBack, showClose));
        View content = getContentView(exts);
        if (content != null) {
            column.addView(content);
        }
        parent.addView(column, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** A panel of [width] x [height] without title; the close button sits in the top corner. */
    public SimpleLayout(Context context, boolean showBack, int width, int height, Object... exts) {
        super(context);
        parent = new RelativeLayout(context);
        addPanel(width, height);
        // The title bar (its close button) is made first: the content may set its listeners.
        View bar = titleBar(context, "", showBack, true);
        View content = getContentView(exts);
        if (content != null) {
            parent.addView(content);
        }
        parent.addView(bar, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Builds the screen's content from the extras the constructor was given. Subclasses override
     * this one, or {@link #getContentView()} when they take no extras.
     */
    protected View getContentView(Object... exts) {
        return getContentView();
    }

    /** The content of a screen that takes no extras; none unless overridden. */
    protected View getContentView() {
        return null;
    }

    public void setCloseOnClickListener(View.OnClickListener listener) {
        closeView.setOnClickListener(listener);
    }

    public void setBackOnClickListener(View.OnClickListener listener) {
        backView.setOnClickListener(listener);
    }

    /** [designPx] scaled to this screen. */
    public int getPx(int designPx) {
        return scale(designPx);
    }

    private int scale(int designPx) {
        float shortSide = Math.min(getResources().getDisplayMetrics().widthPixels,
                getResources().getDisplayMetrics().heightPixels);
        return Math.round(designPx * shortSide / DESIGN_SHORT_SIDE);
    }

    private void addPanel(int width, int height) {
        parent.setBackground(DrawableUtils.INSTANCE.createNinePatch(getContext(),
                Icon.getIconPath("sdk/img/m_alert_bg_primary_default.png")));
        addView(parent, new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
    }

    private View titleBar(Context context, String title, boolean showBack, boolean showClose) {
        RelativeLayout bar = new RelativeLayout(context);
        int pad = scale(20);
        bar.setPadding(pad, pad, pad, 0);
        int size = scale(48);
        backView = new ImageView(context);
        backView.setImageDrawable(DrawableUtils.INSTANCE.createNinePatch(context,
                Icon.getIconPath("sdk/img/lastlogin_up_default.png")));
        backView.setRotation(-90f);
        backView.setVisibility(showBack ? VISIBLE : GONE);
        RelativeLayout.LayoutParams backParams = new RelativeLayout.LayoutParams(size, size);
        backParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        bar.addView(backView, backParams);
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextColor(UiColors.INSTANCE.getTITLE());
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale(32));
        titleView.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, size);
        titleParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        bar.addView(titleView, titleParams);
        closeView = new ImageView(context);
        closeView.setImageDrawable(DrawableUtils.INSTANCE.createNinePatch(context,
                Icon.getIconPath("sdk/img/nav_close_default.png")));
        closeView.setVisibility(showClose ? VISIBLE : GONE);
        RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(size, size);
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        bar.addView(closeView, closeParams);
        return bar;
    }
}
