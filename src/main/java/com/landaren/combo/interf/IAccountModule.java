package com.landaren.combo.interf;

import java.util.Map;

/**
 * The game-facing account module: who is signed in, the role the game reported, and the
 * callbacks through which the account flows answer. Java, so that Kotlin callers can read the
 * getters as properties (accountId, roleId, ...).
 */
public interface IAccountModule {

    interface IAccountModuleInitCallback {
        void onSuccess(String message);

        void onFailure(int code, String message);
    }

    interface ILoginCallback {
        void onSuccess(String message);

        void onCancel();

        void onFailure(int code, String message);
    }

    interface ILogoutCallback {
        void onSuccess(String message);

        void onFailure(int code, String message);

        /** The channel logged out without asking the player (e.g. the session ended). */
        void onLogoutWithoutConfirm(String message);
    }

    interface ISwitchRoleCallback {
        void onSuccess(String message);

        void onFailure(int code, String message);
    }

    interface IGuestBindCallback {
        void onSuccess();

        void onFailure();
    }

    interface IPayCallback {
        void onSuccess(String message, String orderID, Map<String, Object> extra);

        void onFailure(int errCode, Exception errException);

        void onCancel(String message);

        void onUnknown(String message);
    }

    /** Events from the user centre page. */
    interface IUserCenterCallback {
        void onClose();

        void onSwitchRole();

        void onLogin();

        void onLogout();

        void onBindRealName();

        void onBindMobile();

        void onBindEmail();

        void onPersonalInfo();

        void onSetting();

        void onCustomerService();

        void onModifyPwd();
    }

    interface IResultCallback {
        void onResult(int code, String message);
    }

    interface IExitCallback {
        void onExit();

        void onCancel();
    }

    /** Told when the auto-login loading screen shows and hides. */
    interface IAutoLoginLoadingListener {
        void onLoadingShow();

        void onLoadingDismiss();
    }

    /** Told each stage the login flow reaches. */
    interface ILoginStageListener {
        void onStage(String stage);
    }

    /** Notifications the account SDK pushes to the game outside any call (event, data). */
    interface IMiHoYoSDKNotifyCallback {
        void onNotify(String event, String data);
    }

    String getAccountId();

    String getAccountType();

    String getAccountName();

    String getRoleId();

    String getServerId();

    String getRoleLevel();

    LoginData getLoginData();
}
