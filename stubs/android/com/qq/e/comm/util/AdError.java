/*
 * Stand-in for the Tencent ad SDK's AdError (com.qq.e.comm.util), not the real SDK.
 * An error code and message, as the banner stand-in reports them.
 */
package com.qq.e.comm.util;

public class AdError {
    private int errorCode;
    private String errorMsg;

    public AdError(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
