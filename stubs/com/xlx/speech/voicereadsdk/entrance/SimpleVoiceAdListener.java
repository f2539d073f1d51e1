// Stand-in for the voice ad SDK's show listener (all hooks optional).
package com.xlx.speech.voicereadsdk.entrance;

import com.xlx.speech.voicereadsdk.bean.AdReward;

public class SimpleVoiceAdListener {
    public void onAdError(int code) {
    }

    public void onAdClose() {
    }

    public AdReward getRewardInfo(float icpm, AdReward adReward, int stepNum, boolean isMulti) {
        return adReward;
    }

    public void onRewardVerify(String rewardTagId, float ecpm, int stepNum, boolean isAdValidity) {
    }
}
