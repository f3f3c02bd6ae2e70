/*
 * Keeps a process-wide registry of Builders, keyed by a source string, that supply the three
 * components a Google pay client needs: order creation, receipt verification and first-payment
 * handling. Callers register a Builder with init, fetch it with getBuilder, then call build with
 * the payment data and a callback. build checks that the three components are set, creates an
 * ExtendGooglePayClient from the builder and copies the PayData fields onto it. The registry
 * starts with only DEFAULT_GAME, which is preloaded with the default components and a default
 * silent callback.
 */
package com.dalvivex.sdk.platform.module.pay.googleV2

import com.torvinor.forMDKOS.data.PayData
import com.dalvivex.sdk.platform.callback.PayCallback
import com.dalvivex.sdk.platform.common.OSException
import com.dalvivex.sdk.platform.module.pay.action.AbstractPayClient
import com.dalvivex.sdk.platform.module.pay.googleV2.core.ICreateOrderComponent
import com.dalvivex.sdk.platform.module.pay.googleV2.core.IFirstPaymentComponent
import com.dalvivex.sdk.platform.module.pay.googleV2.core.IVerifyReceiptComponent
import com.dalvivex.sdk.platform.module.pay.googleV2.core.main.ExtendGooglePayClient
import com.dalvivex.sdk.platform.module.pay.googleV2.core.plugins.DefaultCreateOrderComponent
import com.dalvivex.sdk.platform.module.pay.googleV2.core.plugins.DefaultFirstPaymentComponent
import com.dalvivex.sdk.platform.module.pay.googleV2.core.plugins.DefaultSilentPayCallback
import com.dalvivex.sdk.platform.module.pay.googleV2.core.plugins.DefaultVerifyReceiptComponent
import java.io.Serializable

/**
 * 谷歌支付抽象[AbstractPayClient]实现
 * 添加了可接入三方的组件
 *
 *
 * 组件：
 * 1.创单组件[ICreateOrderComponent]
 * 2.凭证校验组件[IVerifyReceiptComponent]
 * 3.首充组件[IFirstPaymentComponent]
 */
abstract class AbstractExtendPayClient : AbstractPayClient {

    //region companion
    companion object {

        const val DEFAULT_GAME = "defaultGame"
        /**
         * No builder is registered under this key here, so getBuilder(CLOUD_GAME) returns null
         * until init is called with it.
         */
        const val CLOUD_GAME = "cloudGame"

        /**
         * The companion map is shared by every caller, so whatever a key holds is seen by every
         * later getBuilder on that key.
         */
        private val builderMap: MutableMap<String, Builder> = mutableMapOf(
            DEFAULT_GAME to Builder().setSource(DEFAULT_GAME)
                .setCreateOrderComponent(DefaultCreateOrderComponent())
                .setVerifyReceiptComponent(DefaultVerifyReceiptComponent())
                .setFirstPaymentComponent(DefaultFirstPaymentComponent())
                .setSilentPayCallback(DefaultSilentPayCallback())
        )

        /**
         * 初始化不同渠道的组件
         *
         * @param key
         * @param builder
         */
        fun init(key: String, builder: Builder) {
            // Replaces any builder already under the key, DEFAULT_GAME included, and overwrites
            // the builder's sourceKey with the key so the two match. The same instance is stored,
            // so setters called on it afterwards change what getBuilder returns.
            builderMap[key] = builder.setSource(key)
        }

        /**
         * 获取不同渠道的组件
         */
        fun getBuilder(key: String): Builder? = builderMap[key]
    }
    //endregion

    //region attrs
    /**
     * 创单组件
     */
    val createOrderComponent: ICreateOrderComponent

    /**
     * 凭证校验组件
     */
    val verifyReceiptComponent: IVerifyReceiptComponent

    /**
     * 首充组件
     */
    val firstPaymentComponent: IFirstPaymentComponent
    //endregion

    constructor(
        createOrderComponent: ICreateOrderComponent,
        verifyReceiptComponent: IVerifyReceiptComponent,
        firstPaymentComponent: IFirstPaymentComponent
    ) {
        this.createOrderComponent = createOrderComponent
        this.verifyReceiptComponent = verifyReceiptComponent
        this.firstPaymentComponent = firstPaymentComponent
    }

    /**
     * Reads the lateinit properties directly, so a builder with an unset component throws
     * UninitializedPropertyAccessException here. build checks them first and throws OSException
     * instead.
     */
    constructor(builder: Builder) : this(
        builder.createOrderComponent,
        builder.verifyReceiptComponent,
        builder.firstPaymentComponent
    )

    class Builder : Serializable {
        // build never checks sourceKey or silentPayCallback, so reading either before it is set
        // throws.
        internal lateinit var sourceKey: String
        internal lateinit var createOrderComponent: ICreateOrderComponent
        internal lateinit var verifyReceiptComponent: IVerifyReceiptComponent
        internal lateinit var firstPaymentComponent: IFirstPaymentComponent
        internal lateinit var silentPayCallback: PayCallback
        fun setSource(sourceKey: String): Builder {
            this.sourceKey = sourceKey
            return this
        }

        fun setCreateOrderComponent(
            createOrderComponent: ICreateOrderComponent
        ): Builder {
            this.createOrderComponent = createOrderComponent
            return this
        }

        fun setVerifyReceiptComponent(
            verifyReceiptComponent: IVerifyReceiptComponent
        ): Builder {
            this.verifyReceiptComponent = verifyReceiptComponent
            return this
        }

        fun setFirstPaymentComponent(
            firstPaymentComponent: IFirstPaymentComponent
        ): Builder {
            this.firstPaymentComponent = firstPaymentComponent
            return this
        }

        fun setSilentPayCallback(silentPayCallback: PayCallback): Builder {
            this.silentPayCallback = silentPayCallback
            return this
        }

        // Each call creates a new client but shares the builder's component instances, so the
        // components must tolerate being used by more than one client.
        fun build(payData: PayData, payCallback: PayCallback): AbstractPayClient {
            // The checks run in a fixed order, so only the first missing component is reported.
            // For example, with none set, only createOrderComponent is named.
            if (!::createOrderComponent.isInitialized) {
                throw OSException("ComponentMissing: createOrderComponent should be setup")
            }
            if (!::verifyReceiptComponent.isInitialized) {
                throw OSException("ComponentMissing: verifyReceiptComponent should be setup")
            }
            if (!::firstPaymentComponent.isInitialized) {
                throw OSException("ComponentMissing: firstPaymentComponent should be setup")
            }
            // The fields are assigned in apply after the constructor has run, so the constructor
            // of ExtendGooglePayClient cannot see any of them.
            return ExtendGooglePayClient(this).apply {
                amount = payData.amount
                productName = payData.productName
                productId = payData.gameProductId
                currency = payData.currency
                productDesc = payData.productDesc
                orderId = payData.orderId
                // Three fields do not match by name: notifyUrl takes encodeOrder, expend takes
                // expand and, below, priceTier takes foreignSerial.
                notifyUrl = payData.encodeOrder
                goodsPlat = payData.goodsPlat
                bizMeta = payData.bizMeta
                expend = payData.expand
                callback = payCallback
                priceTier = payData.foreignSerial
            }
        }
    }
}
