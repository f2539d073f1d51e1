// Stand-in for the voice ad SDK's load listener.
package com.xlx.speech.voicereadsdk.entrance;

public interface VoiceAdLoadListener {
    void onAdLoadError(int code, String msg);

    void onAdLoadSuccess(float ecpm, int rewardCount, int resourceType);
}
