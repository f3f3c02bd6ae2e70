package com.dalvivex.sdk.platform.callback;

import com.dalvivex.sdk.platform.entity.GoodsPlatProductEntity;

import java.util.List;

/** The catalogue with its shown prices replaced by the store's; {@code isCacheHit} as for prices. */
public interface GetGoodsListCacheCallback {
    void onSuccess(int successType, boolean isCacheHit, List<GoodsPlatProductEntity> goodsList);

    void onFailed(int code, String desc);
}
