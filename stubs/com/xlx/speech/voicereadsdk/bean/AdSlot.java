// Stand-in for the voice ad SDK's ad request and its Builder.
package com.xlx.speech.voicereadsdk.bean;

public class AdSlot {
    public String resourceId, userId;

    public static class Builder {
        private final AdSlot s = new AdSlot();

        public Builder resourceId(String id) { s.resourceId = id; return this; }
        public Builder setUserId(String id) { s.userId = id; return this; }
        public AdSlot build() { return s; }
    }
}
