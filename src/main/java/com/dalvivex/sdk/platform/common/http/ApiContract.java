package com.dalvivex.sdk.platform.common.http;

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

    interface GuestLogin {
        Observable<GuestLoginEntity> guestLogin(RequestBody body);
    }

    interface AutoLogin {
        Observable<PhoneLoginEntity> verifyToken(String uid, String token);
    }

    interface LoadTicket {
        Observable<Result<BaseResponse<AgeTicketEntity>>> ageLoadTicket(String payload);
    }

    interface UpdateTicket {
        Observable<Result<BaseResponse<AgeTicketEntity>>> ageUpdateTicket(String ticketId, String birthday);
    }

    interface UpdateTicketForParentEmail {
        Observable<Result<BaseResponse<AgeTicketEntity>>> ageUpdateTicket(String ticketId, String parentEmail);
    }

    interface ResendEmail {
        Observable<Result<BaseResponse<AgeTicketEntity>>> ageResendEmail(String ticketId);
    }

    interface RequestParentConsent {
        Observable<Result<BaseResponse<Object>>> ageRequestParentConsent(String ticketId);
    }

    interface ThirdPartyLogin {
        Observable<ThirdPartyLoginEntity> thirdPartyLogin(String platform, String token);
    }

    interface ReactivateAccount {
        Observable<PhoneLoginEntity> reactivateAccount(String actionTicket);
    }

    interface AccountBinding {
        Observable<Object> bind(RequestBody body);
    }

    interface AccountLogin {
        Observable<PhoneLoginEntity> login(String username, String password, String id, String challenge,
                                           String seccode, String validate);
    }

    interface RiskyCheck {
        Observable<RiskyCheckEntity> check(String actionType, String apiName, String email, String mobile,
                                           String username);
    }

    interface CreateTicket {
        Observable<TicketEntity> createTicket(String uid, String token, String actionType);
    }

    interface BindEmail {
        Observable<Object> emailCaptcha(String email, String requestId, String challenge, String seccode,
                                        String validate);

        Observable<Object> bindEmail(String ticket, String captcha, String email);
    }

    interface VerifyPhone {
        Observable<Object> verifyMobileCaptcha(String actionTicket, String actionType, String captcha);

        Observable<Object> sendMobileCaptcha(String actionTicket, String actionType, String mobile, String safeMobile,
                                             String id, String challenge, String seccode, String validate);
    }

    interface DeviceRemind {
        Observable<Object> ackNewerDevices(long latestId, String gameToken, String accountId);
    }

    interface DeviceGrant {
        Observable<GrantEntity> grant(String code, String ticket);

        Observable<PreGrantTicketEntity> preGrant(String actionTicket, String way, String requestId, String challenge,
                                                  String seccode, String validate);
    }

    interface Pay {
        Observable<CreateOrderEntity> createOrder(String country, String gameOrderId, String payPlat, String payType,
                                                  String currency, int amount, String productId, String productName,
                                                  String notifyUrl, String goodsPlat, String bizMeta, String expend);

        Observable<PayVerifyEntity> payVerify(String[] txid, String[] orderNo, String receipt, String receiptSign);
    }
}
