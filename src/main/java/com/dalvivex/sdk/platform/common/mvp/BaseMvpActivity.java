package com.dalvivex.sdk.platform.common.mvp;

import android.content.Intent;

import com.dalvivex.sdk.platform.SdkActivity;
import com.dalvivex.sdk.platform.module.BaseActivity;

/**
 * A hosted screen with a presenter, made by {@link #getPresenter()} while the screen is built (so
 * that the screen's own init code can use it) and destroyed with the screen.
 */
public abstract class BaseMvpActivity<P extends BaseInterfacePresenter<?>> extends BaseActivity {
    protected final P mPresenter;

    public BaseMvpActivity(SdkActivity sdkActivity) {
        super(sdkActivity);
        mPresenter = getPresenter();
    }

    public BaseMvpActivity(SdkActivity sdkActivity, Intent intent) {
        super(sdkActivity, intent);
        mPresenter = getPresenter();
    }

    protected abstract P getPresenter();

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mPresenter != null) mPresenter.onDestroy();
    }
}
