package com.landaRen.support.http;

/** An {@link APIException} raised for a cloud-game session, where a payment is passed through to the cloud client. */
public class CloudGameException extends APIException {
    public CloudGameException(int code, String message) {
        super(code, message);
    }
}
