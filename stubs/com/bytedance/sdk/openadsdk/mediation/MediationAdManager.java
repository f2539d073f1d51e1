// Stand-in for the ad SDK's per-ad mediation manager and its shown-ad eCPM info.
package com.bytedance.sdk.openadsdk.mediation;

public class MediationAdManager {
    public static final MediationAdManager TEST = new MediationAdManager();

    public boolean isExpress() { return true; }
    public MediationAdManager getShowEcpm() { return this; }
    public String getEcpm() { return "12.5"; }
    public String getSdkName() { return "test"; }
}
