// Stand-in for the ad SDK's entry point: init, start, managers.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

import com.bytedance.sdk.openadsdk.mediation.MediationManager;

public final class TTAdSdk {
    private static boolean inited, started;
    private static final TTAdManager AD_MANAGER = new TTAdManager();
    private static final MediationManager MEDIATION = new MediationManager();

    public interface Callback {
        void success();

        void fail(int code, String msg);
    }

    public static void init(Context context, TTAdConfig config) {
        inited = true;
    }

    /** Starts at once; answers on the main looper: success once init has run, else fail. */
    public static void start(Callback callback) {
        started = inited;
        TTAdNative.post(0, () -> {
            if (started) callback.success();
            else callback.fail(4000, "init first");
        });
    }

    public static boolean isInitSuccess() {
        return started;
    }

    public static TTAdManager getAdManager() {
        return AD_MANAGER;
    }

    public static MediationManager getMediationManager() {
        return MEDIATION;
    }
}
