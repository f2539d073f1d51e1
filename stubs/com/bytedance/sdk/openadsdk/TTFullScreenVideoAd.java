// Stand-in for the ad SDK's full-screen video ad; events go through the project's xc.* bridges.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;

import com.bytedance.sdk.openadsdk.mediation.MediationAdManager;

public class TTFullScreenVideoAd {
    private FullScreenVideoAdInteractionListener listener;

    public interface FullScreenVideoAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onSkippedVideo();
    }

    public void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener l) {
        listener = l;
    }

    public MediationAdManager getMediationManager() {
        return MediationAdManager.TEST;
    }

    /** Shows at once; the video ends on the main looper; the user closes it CLOSE_MS later. */
    public void showFullScreenVideoAd(Activity activity) {
        com.bytedance.sdk.openadsdk.xc.b.c.b.b_2 s = new com.bytedance.sdk.openadsdk.xc.b.c.b.b_2(
                new com.bytedance.sdk.openadsdk.xc.b.b.b.b_2(listener));
        s.b();
        if (TTAdNative.testClick) s.c();
        boolean skip = TTAdNative.testSkip;
        TTAdNative.post(0, () -> {
            if (skip) s.dj();
            else s.im();
        });
        TTAdNative.post(TTAdNative.CLOSE_MS, s::g);
    }
}
