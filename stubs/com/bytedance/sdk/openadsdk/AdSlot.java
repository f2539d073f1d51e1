// Stand-in for the ad SDK's ad request (AdSlot and its Builder).
package com.bytedance.sdk.openadsdk;

public class AdSlot {
    public String codeId, userID, mediaExtra;
    public int orientation;

    public static class Builder {
        private final AdSlot s = new AdSlot();

        public Builder setCodeId(String id) { s.codeId = id; return this; }
        public Builder setOrientation(int o) { s.orientation = o; return this; }
        public Builder setUserID(String id) { s.userID = id; return this; }
        public Builder setMediaExtra(String extra) { s.mediaExtra = extra; return this; }
        /**
         * These three setters ignore their arguments here, unlike the SDK's AdSlot.
         */
        public Builder setImageAcceptedSize(int w, int h) { return this; }
        public Builder supportRenderControl() { return this; }
        public Builder setExpressViewAcceptedSize(float w, float h) { return this; }
        public Builder setAdCount(int n) { return this; }
        public AdSlot build() { return s; }
    }
}
