// Stand-in for the ad SDK's reward video ad; events go through the project's yy.* bridges.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.os.Bundle;

import com.bytedance.sdk.openadsdk.mediation.MediationAdManager;

public class TTRewardVideoAd {
    private RewardAdInteractionListener listener;

    public interface RewardAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onVideoError();

        void onSkippedVideo();

        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg);

        void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo);
    }

    public interface RewardAdPlayAgainController {
        void getPlayAgainCondition(int nextPlayAgainCount, Callback callback);

        interface Callback {
            void onConditionReturn(Bundle bundle);
        }
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener l) {
        listener = l;
    }

    public MediationAdManager getMediationManager() {
        return MediationAdManager.TEST;
    }

    /** Shows at once; on the main looper the video ends (complete, verify, arrived, or skip); the user closes it CLOSE_MS later. */
    public void showRewardVideoAd(Activity activity) {
        com.bytedance.sdk.openadsdk.yy.b.c.b.b_2 s = new com.bytedance.sdk.openadsdk.yy.b.c.b.b_2(
                new com.bytedance.sdk.openadsdk.yy.b.b.b.b_2(listener));
        s.b();
        if (TTAdNative.testClick) s.c();
        boolean skip = TTAdNative.testSkip;
        TTAdNative.post(0, () -> {
            if (skip) {
                s.bi();
                return;
            }
            s.im();
            s.b(true, 1, "reward", 0, "");
            s.b(true, 0, new Bundle());
        });
        TTAdNative.post(TTAdNative.CLOSE_MS, s::g);
    }
}
