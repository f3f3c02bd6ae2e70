package com.dalvivex.sdk.platform.callback;

import com.dalvivex.sdk.platform.entity.ProductPriceEntity;

import java.util.List;

/** Result of prefetching the store prices of the game's products. */
public interface GetProductInfosCallback {
    void onSuccess(List<ProductPriceEntity> products);

    void onFailed(String desc);
}
