/*
 * Builds the request data for pay calls and returns the AccountService Observables for order
 * creation, payment verification and loading the age ticket; each call also passes SdkConfig's
 * lang. Every method first reads the companion's m__m. When m__m is set and isRedirect returns
 * true for that method's own index (0 to 4), the method returns invocationDispatch's result, cast
 * to its return type, and skips the code below. The twelve-argument createOrder gets its body from
 * getCreateOrderParams, which reads the account from AccountUtils and game settings from
 * SdkConfig. The single-map createOrder sends the caller's map to createOrderV2 as it is.
 */
package com.dalvivex.sdk.platform.module.pay

import com.landaRen.support.utils.LogUtils
import com.landaren.combo.common.BaseResponse
import com.landaren.combo.info.SDKInfo
import com.landaren.combo.net.rxadapter.Result
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.dalvivex.sdk.platform.common.http.AccountService
import com.dalvivex.sdk.platform.common.http.ApiContract
import com.dalvivex.sdk.platform.common.utils.AccountUtils
import com.dalvivex.sdk.platform.common.utils.HttpCompleteUtils
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.entity.AccountEntity
import com.dalvivex.sdk.platform.entity.AgeTicketEntity
import com.dalvivex.sdk.platform.entity.CreateOrderEntity
import com.dalvivex.sdk.platform.entity.PayVerifyEntity
import rx.Observable

class PayModel : ApiContract.LoadTicket, ApiContract.Pay {
    fun createOrder(params: Map<String, Any?>): Observable<Result<BaseResponse<CreateOrderEntity>>> {
        val director = PayModel.m__m
        if (director != null && director.isRedirect(0)) {
            return director.invocationDispatch(0, this, params) as Observable<Result<BaseResponse<CreateOrderEntity>>>
        }
        // No account, game or sign fields are added here. toMutableMap hands generateRequestBody a
        // new map, so the caller's params map itself is never passed on.
        return AccountService.createOrderV2(SdkConfig.getInstance().lang, HttpCompleteUtils.generateRequestBody(params.toMutableMap()))
    }

    /**
     * desc   : 获取订单信息
     */
    override fun createOrder(country: String?, gameOrderId: String?, payPlat: String?, payType: String?, currency: String?, amount: Int, productId: String?, productName: String?, notifyUrl: String?, goodsPlat: String?, bizMeta: String?, expend: String?): Observable<CreateOrderEntity> {
        val director = PayModel.m__m
        if (director != null && director.isRedirect(1)) {
            return director.invocationDispatch(1, this, country, gameOrderId, payPlat, payType, currency, amount, productId, productName, notifyUrl, goodsPlat, bizMeta, expend) as Observable<CreateOrderEntity>
        }
        // The result is a nested map with who, order and sign keys. It goes to createOrder, not
        // createOrderV2.
        val args = getCreateOrderParams(country, gameOrderId, payPlat, payType, currency, amount, productId, productName, notifyUrl, goodsPlat, bizMeta, expend)
        return AccountService.createOrder(SdkConfig.getInstance().lang, HttpCompleteUtils.generateRequestBody(args.toMutableMap()))
    }

    /**
     * desc   : 获取订单公共参数
     */
    fun getCreateOrderParams(country: String?, gameOrderId: String?, payPlat: String?, payType: String?, currency: String?, amount: Int, productId: String?, productName: String?, notifyUrl: String?, goodsPlat: String?, bizMeta: String?, expend: String?): Map<String, Any?> {
        val director = PayModel.m__m
        if (director != null && director.isRedirect(2)) {
            return director.invocationDispatch(2, this, country, gameOrderId, payPlat, payType, currency, amount, productId, productName, notifyUrl, goodsPlat, bizMeta, expend) as Map<String, Any?>
        }
        // When no account is returned, the account and token keys still exist, with null values,
        // in both whoInfo and orderInfo.
        val accountInfo: AccountEntity? = AccountUtils.getAccountInfo4Pay()
        val whoInfo = HashMap<String, Any?>()
        whoInfo["account"] = accountInfo?.uid
        whoInfo["token"] = accountInfo?.token
        // channel_id and goods_num are always 1. amount stays an Int, so 499 is sent as 499 and
        // not as a string or decimal.
        val orderInfo = mutableMapOf<String, Any?>(
                "account" to accountInfo?.uid,
                "pay_plat" to payPlat,
                "pay_type" to payType,
                "country" to country,
                "currency" to currency,
                "amount" to amount,
                "game" to SdkConfig.getInstance().gameConfig.gameKey,
                "region" to SdkConfig.getInstance().gameConfig.region,
                "uid" to SdkConfig.getInstance().gameConfig.roleId,
                "goods_title" to productName,
                "goods_id" to productId,
                "client_type" to SDKInfo.getClientType(),
                "device" to SdkConfig.getInstance().gameConfig.deviceId,
                "note" to expend,
                "channel_id" to 1,
                "delivery_url" to notifyUrl,
                "goods_num" to 1
        )
        val parameter = HashMap<String, Any?>()
        parameter["who"] = whoInfo
        parameter["order"] = orderInfo
        // The sign is generated from orderInfo as it stands at this point, before the optional
        // keys below are added.
        parameter["sign"] = HttpCompleteUtils.generateSign(orderInfo)

        // Added to the order after the sign has been generated
        if (!goodsPlat.isNullOrEmpty()) {
            // parameter["order"] holds this same map object, so goods_plat and biz_meta still
            // appear in the returned order. They are absent from the map the sign was generated
            // from. A null or empty argument leaves the key out entirely, rather than sending it
            // as null.
            orderInfo["goods_plat"] = goodsPlat
        }
        if (!bizMeta.isNullOrEmpty()) {
            orderInfo["biz_meta"] = bizMeta
        }

        return parameter
    }

    /**
     * desc   : 支付验证
     */
    override fun payVerify(txid: Array<String?>, oder_no: Array<String?>, receipt: String?, receipt_sign: String?): Observable<PayVerifyEntity> {
        val director = PayModel.m__m
        if (director != null && director.isRedirect(3)) {
            return director.invocationDispatch(3, this, txid, oder_no, receipt, receipt_sign) as Observable<PayVerifyEntity>
        }
        // txid and order_no stay arrays inside the map. Unlike createOrder, no who or sign entries
        // are built here; the whole map is handed to generateSignedRequestBody.
        val param = hashMapOf<String, Any?>(
            "txid" to txid,
            "order_no" to oder_no,
            "receipt" to receipt,
            "game" to SdkConfig.getInstance().gameConfig.gameKey,
            "client_type" to SDKInfo.getClientType(),
            "device" to SdkConfig.getInstance().gameConfig.deviceId,
            "receipt_sign" to receipt_sign
        )
        LogUtils.d("verifyparma: $param")
        return AccountService.payVerify(SdkConfig.getInstance().lang, HttpCompleteUtils.generateSignedRequestBody(param.toMutableMap()))
    }

    /**
     * desc   : 年龄验证
     */
    override fun ageLoadTicket(payload: String?): Observable<Result<BaseResponse<AgeTicketEntity>>> {
        val director = PayModel.m__m
        if (director != null && director.isRedirect(4)) {
            return director.invocationDispatch(4, this, payload) as Observable<Result<BaseResponse<AgeTicketEntity>>>
        }
        // payload is passed through unchanged, with no request body building or extra fields.
        return AccountService.loadTicket(SdkConfig.getInstance().lang, payload)
    }

    companion object {
        @JvmField
        var m__m: RuntimeDirector? = null
    }
}
