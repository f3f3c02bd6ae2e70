package com.dalvivex.sdk.platform.module.pay.googleV2.core;

import com.dalvivex.sdk.platform.entity.FirstPaymentEntity;

import java.util.Map;

/**
 * Reissues a purchase that has no server order (first payment); a channel can bring its own. Java,
 * so that callers may pass maps whose keys or values are nullable.
 */
public interface IFirstPaymentComponent {

    void onFirstPayment(Map<String, Object> firstPaymentParams, ICallback callback);

    interface ICallback {
        void onSuccess(FirstPaymentEntity entity);

        void onError(Throwable t);
    }
}
