/*
 * Posts receipt-verification parameters, with the current SDK language, to the account service.
 * DefaultVerifyReceiptComponentOnVerifyReceipt1 receives the response and reports it through the
 * given callback.
 */
package com.dalvivex.sdk.platform.module.pay.googleV2.core.plugins

import com.dalvivex.sdk.platform.common.http.AccountService
import com.dalvivex.sdk.platform.common.utils.HttpCompleteUtils
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.module.pay.googleV2.core.IVerifyReceiptComponent

public class DefaultVerifyReceiptComponent : IVerifyReceiptComponent {

    override fun onVerifyReceipt(
        verifyParams: Map<String, Any>,
        callback: IVerifyReceiptComponent.ICallback
    ) {
        // toMutableMap copies the parameters, so building the request body leaves the caller's map
        // unchanged.
        AccountService.payVerify(
            SdkConfig.getInstance().lang,
            HttpCompleteUtils.generateRequestBody(verifyParams.toMutableMap())
        ).subscribe(DefaultVerifyReceiptComponentOnVerifyReceipt1(callback))

    }

}
