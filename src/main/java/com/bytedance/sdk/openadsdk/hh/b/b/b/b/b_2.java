/*
 * Adapts the SDK's play-again condition callback onto a Bridge: each answer is packed into a
 * one-slot value set and sent with CODE through the reply bridge.
 */
package com.bytedance.sdk.openadsdk.hh.b.b.b.b;

import android.os.Bundle;

import com.bykv.vk.openvk.api.proto.Bridge;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;

import proto.ProtoConstants;

/**
 * 累加观看条件回调: sends the controller's answer (a Bundle in slot 0) back through the reply bridge.
 */
public class b_2 implements TTRewardVideoAd.RewardAdPlayAgainController.Callback {
    public static final int CODE = 122102;
    private final Bridge b;

    public b_2(Bridge bridge) {
        // A null bridge is replaced with the default, so onConditionReturn never calls through
        // null.
        this.b = bridge != null ? bridge : ProtoConstants.DEFAULT_BRIDGE;
    }

    @Override
    public void onConditionReturn(Bundle bundle) {
        // One slot is enough, because the Bundle at index 0 is the whole message.
        ProtoConstants builder = ProtoConstants.create(1);
        builder.setObject(0, bundle);
        b.call(CODE, builder.build(), Void.class);
    }
}
