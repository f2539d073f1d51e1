// Stand-in for the voice ad SDK: a plain test voice ad, answering on the main looper.
package com.xlx.speech.voicereadsdk.entrance;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.xlx.speech.voicereadsdk.bean.AdReward;
import com.xlx.speech.voicereadsdk.bean.AdSlot;

public class SpeechVoiceSdk {
    /** Test switches: a nonzero testError fails the load; the test ad's eCPM (icpm). */
    public static int testError;
    public static float testEcpm = 20f;
    private static final SpeechVoiceSdk INSTANCE = new SpeechVoiceSdk();
    /** What the app's getRewardInfo answered for the last shown ad. */
    public AdReward reward;

    public static SpeechVoiceSdk getAdManger() {
        return INSTANCE;
    }

    public void loadVoiceAd(Activity activity, AdSlot slot, VoiceAdLoadListener l) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (testError != 0) l.onAdLoadError(testError, "test error");
            else l.onAdLoadSuccess(testEcpm, 1, 0);
        });
    }

    /** The ad is heard out (reward info, then verify) on the main looper; the user closes it 1 s (looper time) later. */
    public void showVoiceAd(Activity activity, SimpleVoiceAdListener l) {
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> {
            reward = l.getRewardInfo(testEcpm, new AdReward(), 1, false);
            l.onRewardVerify("test", testEcpm, 1, true);
        });
        main.postDelayed(l::onAdClose, 1000);
    }
}
