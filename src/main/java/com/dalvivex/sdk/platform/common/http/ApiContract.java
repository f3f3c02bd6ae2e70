/*
 * Declares the model interfaces that presenters hold. Each one extends BaseMvpModel so that it
 * fits BaseInterfacePresenter's model type. Most requests emit just the unwrapped entity. The
 * age-ticket requests emit a Result around the whole BaseResponse, so the caller can still read
 * headers and the envelope. Most fields are passed as separate values. Only guest login and
 * binding take a ready RequestBody.
 */
package com.dalvivex.sdk.platform.common.http;

import com.dalvivex.sdk.platform.common.mvp.BaseMvpModel;
import com.dalvivex.sdk.platform.entity.AgeTicketEntity;
import com.dalvivex.sdk.platform.entity.CreateOrderEntity;
import com.dalvivex.sdk.platform.entity.GrantEntity;
import com.dalvivex.sdk.platform.entity.GuestLoginEntity;
import com.dalvivex.sdk.platform.entity.PayVerifyEntity;
import com.dalvivex.sdk.platform.entity.PhoneLoginEntity;
import com.dalvivex.sdk.platform.entity.PreGrantTicketEntity;
import com.dalvivex.sdk.platform.entity.RiskyCheckEntity;
import com.dalvivex.sdk.platform.entity.ThirdPartyLoginEntity;
import com.dalvivex.sdk.platform.entity.TicketEntity;
import com.landaren.combo.common.BaseResponse;
import com.landaren.combo.net.rxadapter.Result;

import okhttp3.RequestBody;
import rx.Observable;

/**
 * The requests of the legacy account and order API, one interface per use, as the screens' models
 * offer them. Java, so that models may declare their parameters and results nullable or not.
 */
public interface ApiContract {

    /**
     * The body arrives already built, so this interface adds no fields of its own.
     */
    interface GuestLogin extends BaseMvpModel {
        Observable<GuestLoginEntity> guestLogin(RequestBody body);
    }

    interface AutoLogin extends BaseMvpModel {
        Observable<PhoneLoginEntity> verifyToken(String uid, String token);
    }

    interface LoadTicket extends BaseMvpModel {
        /**
         * The payload is nullable here, matching AccountService.loadTicket.
         */
        Observable<Result<BaseResponse<AgeTicketEntity>>> ageLoadTicket(String payload);
    }

    interface UpdateTicket extends BaseMvpModel {
        /**
         * This has the same name and parameter types as UpdateTicketForParentEmail, but the second
         * value is a birthday. A class implementing both interfaces has only one method for the
         * two uses.
         */
        Observable<Result<BaseResponse<AgeTicketEntity>>> ageUpdateTicket(String ticketId, String birthday);
    }

    interface UpdateTicketForParentEmail extends BaseMvpModel {
        Observable<Result<BaseResponse<AgeTicketEntity>>> ageUpdateTicket(String ticketId, String parentEmail);
    }

    interface ResendEmail extends BaseMvpModel {
        Observable<Result<BaseResponse<AgeTicketEntity>>> ageResendEmail(String ticketId);
    }

    interface RequestParentConsent extends BaseMvpModel {
        /**
         * The data is typed Object because no entity class describes this reply.
         */
        Observable<Result<BaseResponse<Object>>> ageRequestParentConsent(String ticketId);
    }

    interface ThirdPartyLogin extends BaseMvpModel {
        Observable<ThirdPartyLoginEntity> thirdPartyLogin(String platform, String token);
    }

    interface ReactivateAccount extends BaseMvpModel {
        Observable<PhoneLoginEntity> reactivateAccount(String actionTicket);
    }

    interface AccountBinding extends BaseMvpModel {
        /**
         * Unlike the other requests, the whole body is passed ready-made, as in GuestLogin.
         */
        Observable<Object> bind(RequestBody body);
    }

    interface AccountLogin extends BaseMvpModel {
        /**
         * The trailing challenge, seccode and validate appear in the same order in login,
         * emailCaptcha, sendMobileCaptcha and preGrant, after an id or requestId.
         */
        Observable<PhoneLoginEntity> login(String username, String password, String id, String challenge,
                                           String seccode, String validate);
    }

    interface RiskyCheck extends BaseMvpModel {
        Observable<RiskyCheckEntity> check(String actionType, String apiName, String email, String mobile,
                                           String username);
    }

    interface CreateTicket extends BaseMvpModel {
        Observable<TicketEntity> createTicket(String uid, String token, String actionType);
    }

    interface BindEmail extends BaseMvpModel {
        Observable<Object> emailCaptcha(String email, String requestId, String challenge, String seccode,
                                        String validate);

        /**
         * Binding takes a ticket, the captcha and the email as separate values, after emailCaptcha
         * has been sent.
         */
        Observable<Object> bindEmail(String ticket, String captcha, String email);
    }

    interface VerifyPhone extends BaseMvpModel {
        Observable<Object> verifyMobileCaptcha(String actionTicket, String actionType, String captcha);

        /**
         * The mobile and safeMobile values are passed side by side, followed by the same trailing
         * four values as login.
         */
        Observable<Object> sendMobileCaptcha(String actionTicket, String actionType, String mobile, String safeMobile,
                                             String id, String challenge, String seccode, String validate);
    }

    interface DeviceRemind extends BaseMvpModel {
        /**
         * latestId is a primitive long, so unlike the string parameters it can never be null.
         */
        Observable<Object> ackNewerDevices(long latestId, String gameToken, String accountId);
    }

    interface DeviceGrant extends BaseMvpModel {
        Observable<GrantEntity> grant(String code, String ticket);

        /**
         * actionTicket and way come before the four values shared with login and emailCaptcha.
         */
        Observable<PreGrantTicketEntity> preGrant(String actionTicket, String way, String requestId, String challenge,
                                                  String seccode, String validate);
    }

    interface Pay extends BaseMvpModel {
        /**
         * amount is an int, while every other field is a string. GoogleOrderUtils.getRealAmount
         * gives prices in hundredths of the currency unit.
         */
        Observable<CreateOrderEntity> createOrder(String country, String gameOrderId, String payPlat, String payType,
                                                  String currency, int amount, String productId, String productName,
                                                  String notifyUrl, String goodsPlat, String bizMeta, String expend);

        /**
         * txid and orderNo are arrays, so one verify call can carry several transactions and
         * orders.
         */
        Observable<PayVerifyEntity> payVerify(String[] txid, String[] orderNo, String receipt, String receiptSign);
    }
}
