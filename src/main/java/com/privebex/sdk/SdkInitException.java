/*
 * Runtime exception carrying an SDK error code, which init throws and reports.
 */
package com.privebex.sdk;

/**
 * SDK 启动表面抛出的稳定初始化异常。
 */
public class SdkInitException extends RuntimeException {
    private final String errorCode;

    public SdkInitException(String errorCode, String message) {
        super(message);
        // A null code becomes CONFIG_INVALID, so getErrorCode never returns null.
        this.errorCode = errorCode == null ? SdkErrorCodes.CONFIG_INVALID : errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
