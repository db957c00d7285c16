/*
 * Stands in for the Pangle ad SDK's TTAdConfig (com.bytedance.sdk.openadsdk), which no registry
 * serves: the builder members the project calls. The stand-in serves every app id alike, so the
 * values are only carried.
 */
package com.bytedance.sdk.openadsdk;

public class TTAdConfig {

    private final String appId;
    private final String appName;

    private TTAdConfig(Builder builder) {
        appId = builder.appId;
        appName = builder.appName;
    }

    public static class Builder {
        private String appId;
        private String appName;

        public Builder appId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder appName(String appName) {
            this.appName = appName;
            return this;
        }

        /** The stand-in has no mediation layer. */
        public Builder useMediation(boolean useMediation) {
            return this;
        }

        /** The stand-in runs in the calling process only. */
        public Builder supportMultiProcess(boolean supportMultiProcess) {
            return this;
        }

        public TTAdConfig build() {
            return new TTAdConfig(this);
        }
    }
}
