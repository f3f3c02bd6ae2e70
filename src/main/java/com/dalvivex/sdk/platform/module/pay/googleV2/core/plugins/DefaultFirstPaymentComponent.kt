/*
 * Posts first-payment parameters, with the current SDK language, to the account service.
 * DefaultFirstPaymentComponentOnFirstPayment1 receives the response and reports it through the
 * given callback.
 */
package com.dalvivex.sdk.platform.module.pay.googleV2.core.plugins

import com.dalvivex.sdk.platform.common.http.AccountService
import com.dalvivex.sdk.platform.common.utils.HttpCompleteUtils
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.module.pay.googleV2.core.IFirstPaymentComponent

public class DefaultFirstPaymentComponent : IFirstPaymentComponent {

    override fun onFirstPayment(
        firstPaymentParams: Map<String, Any>,
        callback: IFirstPaymentComponent.ICallback
    ) {
        // toMutableMap copies the parameters, so building the request body leaves the caller's map
        // unchanged.
        AccountService.firstPayment(
            SdkConfig.getInstance().lang,
            HttpCompleteUtils.generateRequestBody(firstPaymentParams.toMutableMap())
        ).subscribe(DefaultFirstPaymentComponentOnFirstPayment1(callback))

    }

}
