package com.dalvivex.sdk.platform.callback;

import com.dalvivex.sdk.platform.entity.GoodsPlatProductEntity;

import java.util.List;

/** The goods-platform catalogue; {@code successType} tells where it came from. */
public interface GetGoodsListCallback {
    /** From the goods server. */
    int SUCCESS_NORMAL = 1;
    /** From the CDN copy (server down or CDN mode). */
    int SUCCESS_CDN = 2;

    void onSuccess(int successType, List<GoodsPlatProductEntity> goodsList);

    void onFailed(int code, String desc);
}
