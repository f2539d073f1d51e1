/*
 * Receiving end of that bridge: each call unpacks the Bundle at slot 0 and passes it to the
 * wrapped callback, whatever the type argument, and returns null.
 */
package com.bytedance.sdk.openadsdk.hh.b.b.c.b;

import android.os.Bundle;

import com.bykv.vk.openvk.api.proto.Bridge;
import com.bykv.vk.openvk.api.proto.ValueSet;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;

import proto.ProtoConstants;

/**
 * 累加观看条件接收类: the reply bridge; hands the answer in slot 0 to the SDK side's callback.
 */
public class b_2 implements Bridge {
    private final TTRewardVideoAd.RewardAdPlayAgainController.Callback c;

    public b_2(TTRewardVideoAd.RewardAdPlayAgainController.Callback callback) {
        this.c = callback;
    }

    @Override
    public <T> T call(int type, ValueSet valueSet, Class<T> returnClass) {
        // With no callback, the call is dropped.
        if (c != null) {
            c.onConditionReturn(valueSet.objectValue(0, Bundle.class));
        }
        return null;
    }

    @Override
    public ValueSet values() {
        // This bridge carries no values of its own, so it returns the shared default set.
        return ProtoConstants.DEFAULT_VALUE_SET;
    }
}
