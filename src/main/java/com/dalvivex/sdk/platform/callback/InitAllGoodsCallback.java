package com.dalvivex.sdk.platform.callback;

import com.dalvivex.sdk.platform.entity.InitAllGoodsEntity;

import java.util.List;

/** The goods platform's full list of goods ids. */
public interface InitAllGoodsCallback {
    void onSuccess(List<InitAllGoodsEntity> allGoodsList);

    void onFailed(int code, String desc);
}
