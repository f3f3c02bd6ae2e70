package com.dalvivex.sdk.platform.callback;

import com.dalvivex.sdk.platform.entity.ProductPriceEntity;

import java.util.List;

/** Store prices of the asked products; {@code isCacheHit} when they came from the price cache. */
public interface ProductPriceCallback {
    void onSuccess(List<ProductPriceEntity> products, boolean isCacheHit);

    void onFailed(String desc);
}
