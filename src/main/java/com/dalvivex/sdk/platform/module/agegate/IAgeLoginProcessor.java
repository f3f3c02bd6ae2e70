package com.dalvivex.sdk.platform.module.agegate;

/**
 * Where {@link AgeValidator#ageCheck} sends a login response. Java, so that implementations may
 * take the age entity as nullable or not (it is null when no age gate is due). The pending and
 * third-party-registration steps default to doing nothing, for flows that never meet them.
 */
public interface IAgeLoginProcessor {
    /** The login goes on; {@code ageEntity} carries an age gate still to pass after a device grant. */
    void continueLoginProcess(AgeEntity ageEntity);

    void continueErrorProcess(Throwable e);

    /** The account must enter its birth date before the login completes. */
    void continueShowAgeGateDialog(String payload, String time);

    /** The account waits for a parent; it has been removed from this device. */
    default void continueShowMaPendingDialog() {
    }

    /** A third-party registration needs the age gate first. */
    default void continueThirdPartyRegister(String payload) {
    }
}
