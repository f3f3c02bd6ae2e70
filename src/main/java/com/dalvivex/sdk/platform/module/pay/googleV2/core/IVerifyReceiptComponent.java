package com.dalvivex.sdk.platform.module.pay.googleV2.core;

import com.dalvivex.sdk.platform.entity.PayVerifyEntity;

import java.util.Map;

/**
 * Has the server verify a store receipt against its orders; a channel can bring its own. Java, so
 * that callers may pass maps whose keys or values are nullable.
 */
public interface IVerifyReceiptComponent {

    void onVerifyReceipt(Map<String, Object> verifyParams, ICallback callback);

    interface ICallback {
        void onSuccess(PayVerifyEntity entity);

        void onError(Throwable t);
    }
}
