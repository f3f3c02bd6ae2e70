/*
 * Carries a failed server answer as an unchecked exception that holds its retcode next to the
 * message. Callers branch on the retcode through the is* predicates, each comparing it against one
 * or two of the constants below. A new special case therefore needs a new constant plus its own
 * predicate.
 */
package com.landaRen.support.http;

/**
 * An error answer (non-zero retcode) from the legacy account and order API. The predicates name
 * the retcodes that callers treat specially.
 */
public class APIException extends RuntimeException {
    public static final int TOKEN_INVALID = -100;
    public static final int TOKEN_INVALID_WHEN_PAY = -101;
    public static final int GUEST_FULL = -104;
    public static final int GUEST_DISABLE = -105;
    public static final int PAY_RISK = -120;
    public static final int PAY_RISK_AI = -121;
    public static final int PAY_RISK_SPECIFIC = -122;
    public static final int PURCHASE_CANCEL = -130;
    public static final int PAY_LIMIT_JAPAN = -140;
    /**
     * Unlike the other codes these two are positive; the predicates compare exactly, so the sign
     * matters.
     */
    public static final int AGE_GATE_NEED_VPC = 148;
    public static final int AGE_GATE_RESTRICT = 149;
    public static final int TICKET_INVALID = -3003;

    /**
     * Fixed at construction; the message goes to RuntimeException, so getMessage and getDescribe
     * return the same text.
     */
    private final int code;

    public APIException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /** The server's message, as shown to the player. */
    public String getDescribe() {
        return getMessage();
    }

    public boolean isTokenInvalid() {
        return code == TOKEN_INVALID;
    }

    /** During payment a stale login token comes back as either token code. */
    public boolean isTokenInvalidWhenPay() {
        // Also accepts the general token code, so a payment caller that checks only this predicate
        // catches a plain token failure too.
        return code == TOKEN_INVALID || code == TOKEN_INVALID_WHEN_PAY;
    }

    public boolean isTicketInvalid() {
        return code == TICKET_INVALID;
    }

    public boolean isGuestFull() {
        return code == GUEST_FULL;
    }

    public boolean isGuestDisable() {
        return code == GUEST_DISABLE;
    }

    public boolean isPayRisk() {
        return code == PAY_RISK;
    }

    public boolean isAi() {
        return code == PAY_RISK_AI;
    }

    public boolean isSpecificRisk() {
        return code == PAY_RISK_SPECIFIC;
    }

    public boolean isPurchaseCancel() {
        return code == PURCHASE_CANCEL;
    }

    public boolean isPayLimit4Janpan() {
        return code == PAY_LIMIT_JAPAN;
    }

    public boolean isAgeGateNeedVPC() {
        return code == AGE_GATE_NEED_VPC;
    }

    public boolean isAgeGateRestrict() {
        return code == AGE_GATE_RESTRICT;
    }
}
