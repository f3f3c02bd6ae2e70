package com.dalvivex.sdk.platform.module.pay.googleV2.core;

import com.dalvivex.sdk.platform.entity.CreateOrderEntity;
import com.torvinor.forMDKOS.data.PayData;

import java.util.Map;

/**
 * Creates the server order for a purchase; a channel can bring its own. Java, so that callers may
 * pass maps whose keys or values are nullable.
 */
public interface ICreateOrderComponent {

    /** {@code headers}: extra request headers (e.g. the age-gate flag); {@code data}: what is bought. */
    void onCreateOrder(Map<String, String> headers, PayData data, ICallback callback);

    interface ICallback {
        /** {@code headers}: response headers the component wants to hand on. */
        void onSuccess(Map<String, String> headers, CreateOrderEntity entity);

        void onError(Map<String, String> headers, Throwable t);
    }
}
