/*
 * Stands in for the Pangle ad SDK's CSJAdError (com.bytedance.sdk.openadsdk), which no registry
 * serves: an error code and message; the project only prints it.
 */
package com.bytedance.sdk.openadsdk;

public class CSJAdError {

    private final int code;
    private final String msg;

    public CSJAdError(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    @Override
    public String toString() {
        return "CSJAdError{code=" + code + ", msg=" + msg + "}";
    }
}
