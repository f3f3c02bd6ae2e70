/*
 * Declares everything an account channel offers the account facade: set-up, login and logout, role
 * and game events, account binding, account pages, payment and product lists, and listener
 * registration. The parent interfaces add the account getters and invalidLoginState. Account flow
 * callbacks come from IAccountModule, and product, goods and promotional callbacks from
 * IOSChannelModule.
 */
package com.landaren.combo.interf;

import android.app.Application;
import com.landaren.combo.account.os.IOSChannelModule;
import java.util.Map;

/**
 * An account channel: the module that really signs players in, pays and opens the account pages
 * (here the platform SDK's channel). The account facade forwards to it.
 */
public interface IChannelModule extends IAccountModuleInternal {

    /**
     * Returned by exitType() to say which side shows the exit confirmation.
     */
    enum ExitType {
        /** The SDK shows its own exit confirmation. */
        SDK,
        /** The game shows its own exit confirmation. */
        GAME
    }

    /**
     * Returned by logoutType(), with the same two sides as ExitType.
     */
    enum LogoutType {
        SDK,
        GAME
    }

    /**
     * Takes only the Application and has no callback, unlike realInit and safeInit, which report
     * through the init callback.
     */
    void init(Application context);

    void setEnvironment(int env);

    void realInit(IAccountModule.IAccountModuleInitCallback callback);

    void safeInit(IAccountModule.IAccountModuleInitCallback callback);

    void login(IAccountModule.ILoginCallback callback);

    void cloudGameLogin(IAccountModule.ILoginCallback callback);

    boolean canAutoLogin();

    void logout(IAccountModule.ILogoutCallback callback);

    void logoutWithoutConfirm(IAccountModule.ILogoutCallback callback);

    void switchRole(IAccountModule.ISwitchRoleCallback callback);

    void exitGame(IAccountModule.IExitCallback callback);

    ExitType exitType();

    LogoutType logoutType();

    void createRole();

    void levelUp();

    /**
     * Takes three plain strings in the order uid, token, account; callers must keep that order.
     */
    void setAccount(String uid, String token, String account);

    void setLanguage(String lang);

    void gameReconnection();

    void onGameEnter(String userId, String region);

    void onGameExit();

    void onGameReconnection();

    boolean isRunningCloud();

    String getAsteriskAccountName();

    String getPassportAppId();

    String getBindState();

    boolean isAccountBindMobile();

    boolean isAccountRealName();

    void bindEmail(IAccountModule.IResultCallback callback);

    void bindMobile(IAccountModule.IResultCallback callback);

    void bindRealName(IAccountModule.IResultCallback callback);

    void verifyEmail(IAccountModule.IResultCallback callback);

    void guestBindPhone(IAccountModule.IGuestBindCallback callback);

    void needRealName();

    void needGuardian();

    boolean hasUserCenter();

    void openUserCenter(IAccountModule.IUserCenterCallback callback);

    void closeUserCenter();

    void openPersonalInfo();

    boolean hasForum();

    void openForum();

    boolean hasCustomerService();

    void openCustomerService();

    /**
     * Pairs with openScanCode the way hasUserCenter, hasForum and hasCustomerService pair with
     * their open calls.
     */
    boolean hasScanLogin();

    void openScanCode(String params);

    /** Extra fields this channel adds to the server order request. */
    Map<String, String> extensionCreateOrderParams();

    /**
     * Takes twelve arguments in a fixed order, with the callback last. Amount is an Integer, so a
     * caller may pass null. The callback hears success with order id and extras, failure, cancel
     * or unknown.
     */
    void pay(Integer amount, String gameProductId, String productName, String productDesc,
             String expend, String orderId, String currency, String foreignSerial,
             String encodeOrder, String goodsPlat, String bizMeta,
             IAccountModule.IPayCallback callback);

    void getProductList(String currency, String data, IOSChannelModule.IProductListCallback callback);

    void setProducts(String data, IOSChannelModule.IProductListCallback callback);

    void getProductListFromGoodsPlat(String data, IOSChannelModule.IGoodsListCallback callback);

    void showPromotionalMessage(IOSChannelModule.IPromotionalMessageCallback callback);

    void registerAutoLoginLoadingListener(IAccountModule.IAutoLoginLoadingListener listener);

    void registerLoginStageListener(IAccountModule.ILoginStageListener listener);

    void registerNotifyCallback(IAccountModule.IMiHoYoSDKNotifyCallback callback);
}
