package com.landaren.combo.common;

import com.google.gson.annotations.SerializedName;

/**
 * The server's reply envelope {@code {retcode, message, data}}; a retcode of 0 means success.
 * Java, so that callers may read both {@code isSuccess} and {@code isSuccess()}.
 */
public class BaseResponse<T> {

    @SerializedName("retcode")
    private int retCode;

    @SerializedName("message")
    private String message;

    @SerializedName("data")
    private T data;

    public int getRetCode() {
        return retCode;
    }

    public String message() {
        return message;
    }

    public T getData() {
        return data;
    }

    public boolean isSuccess() {
        return retCode == 0;
    }

    @Override
    public String toString() {
        return "BaseResponse{retcode=" + retCode + ", message=" + message + ", data=" + data + "}";
    }
}
