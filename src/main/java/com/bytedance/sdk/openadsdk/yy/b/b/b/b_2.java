/*
 * Adapts a reward video interaction listener to the Bridge protocol. For the two reward codes,
 * call decodes the value set into typed arguments; for the other codes, it calls the matching
 * no-argument listener method. It then hands every code to the overridable hook b and returns
 * null. A null listener makes call return at once, skipping both dispatch and hook. values returns
 * the shared default value set.
 */
package com.bytedance.sdk.openadsdk.yy.b.b.b;

import android.os.Bundle;

import com.bykv.vk.openvk.api.proto.Bridge;
import com.bykv.vk.openvk.api.proto.ValueSet;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;

import proto.ProtoConstants;

/**
 * 激励视频播放实现类
 */
public class b_2 implements Bridge {
    private final TTRewardVideoAd.RewardAdInteractionListener c;
    private ValueSet b;

    public b_2(TTRewardVideoAd.RewardAdInteractionListener listener) {
        this.c = listener;
        this.b = ProtoConstants.DEFAULT_VALUE_SET;
    }

    @Override
    public <T> T call(int type, ValueSet valueSet, Class<T> returnClass) {
        if (c == null) {
            return null;
        }
        switch (type) {
            case 121101:
                c.onAdShow();
                break;
            case 121102:
                c.onAdVideoBarClick();
                break;
            case 121103:
                c.onAdClose();
                break;
            case 121104:
                c.onVideoComplete();
                break;
            case 121105:
                c.onVideoError();
                break;
            case 121106:
                // Slots 0 to 4 are read in the order the sender's five-argument b writes them:
                // verify flag, amount, name, error code, message. Changing either side alone would
                // pass wrong values to onRewardVerify.
                boolean rewardVerify = valueSet.booleanValue(0);
                int rewardAmount = valueSet.intValue(1);
                String rewardName = valueSet.objectValue(2, String.class);
                int errorCode = valueSet.intValue(3);
                String errorMsg = valueSet.objectValue(4, String.class);
                c.onRewardVerify(rewardVerify, rewardAmount, rewardName, errorCode, errorMsg);
                break;
            case 121107:
                // Reads the three slots written by the sender's Bundle overload. Slot 1, which the
                // sender calls rewardType, is passed here as the amount argument.
                boolean rewardArrived = valueSet.booleanValue(0);
                int rewardAmount1 = valueSet.intValue(1);
                Bundle extraInfo = valueSet.objectValue(2, Bundle.class);
                c.onRewardArrived(rewardArrived, rewardAmount1, extraInfo);
                break;
            case 121108:
                c.onSkippedVideo();
                break;
        }
        // Codes with no case above, for example 121109, skip the switch but still reach this hook.
        b(type, valueSet, returnClass);

        return null;
    }

    @Override
    public ValueSet values() {
        return b;
    }

    // 事件分发后供子类扩展
    protected void b(int type, ValueSet valueSet, Class returnClass) {
    }
}
