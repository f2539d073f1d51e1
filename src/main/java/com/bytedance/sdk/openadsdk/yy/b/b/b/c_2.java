/*
 * Adapts a play-again controller to the Bridge protocol. For code 122101, call reads an index and
 * a callback Bridge from the value set, wraps the Bridge in the hh package's b_2, and asks the
 * controller for the play-again condition, so the answer goes back through the caller's bridge.
 * Any other code only reaches the hook b, and a null controller skips everything.
 */
package com.bytedance.sdk.openadsdk.yy.b.b.b;

import com.bykv.vk.openvk.api.proto.Bridge;
import com.bykv.vk.openvk.api.proto.ValueSet;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;

import proto.ProtoConstants;

/**
 * 累加观看播放实现类
 */
public class c_2 implements Bridge {
    private final TTRewardVideoAd.RewardAdPlayAgainController c;
    private ValueSet b;

    public c_2(TTRewardVideoAd.RewardAdPlayAgainController controller) {
        this.c = controller;
        this.b = ProtoConstants.DEFAULT_VALUE_SET;
    }

    @Override
    public <T> T call(int type, ValueSet valueSet, Class<T> returnClass) {
        if (c == null) {
            return null;
        }
        if (type == 122101) {
            // Slot 0 holds the index and slot 1 the callback, matching the order the sender c_2.b
            // writes them.
            int index = valueSet.intValue(0);
            Bridge callBack = valueSet.objectValue(1, Bridge.class);
            c.getPlayAgainCondition(index, new com.bytedance.sdk.openadsdk.hh.b.b.b.b.b_2(callBack));
        }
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
