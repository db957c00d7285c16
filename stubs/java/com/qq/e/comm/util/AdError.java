/*
 * Stands in for the GDT ad SDK's AdError (com.qq.e.comm.util), which no registry serves: an error
 * code and message; the project only prints it.
 */
package com.qq.e.comm.util;

public class AdError {

    private final int errorCode;
    private final String errorMsg;

    public AdError(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    @Override
    public String toString() {
        return "AdError{errorCode=" + errorCode + ", errorMsg=" + errorMsg + "}";
    }
}
