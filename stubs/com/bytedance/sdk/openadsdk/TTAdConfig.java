// Stand-in for the ad SDK's config and its Builder.
package com.bytedance.sdk.openadsdk;

public class TTAdConfig {
    public String appId;

    public static class Builder {
        private final TTAdConfig c = new TTAdConfig();

        public Builder appId(String id) { c.appId = id; return this; }
        /**
         * appName, debug and useMediation are ignored in this stub.
         */
        public Builder appName(String name) { return this; }
        public Builder debug(boolean debug) { return this; }
        public Builder useMediation(boolean use) { return this; }
        public TTAdConfig build() { return c; }
    }
}
