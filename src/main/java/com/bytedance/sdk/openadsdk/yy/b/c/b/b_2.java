/*
 * Sender side of the reward video event channel. Each method packs its arguments into a value set
 * and sends one event code to the wrapped Bridge, which the listener-side b_2 decodes. No-argument
 * events use an empty set, while the two reward events fill fixed slots whose order must match the
 * reader's. Results of call are discarded.
 */
package com.bytedance.sdk.openadsdk.yy.b.c.b;

import android.os.Bundle;

import com.bykv.vk.openvk.api.proto.Bridge;

import proto.ProtoConstants;

/**
 * 激励视频播放结果返回类
 */
public class b_2 {
    private final Bridge b;

    public b_2(Bridge bridge) {
        // Null falls back to the shared default bridge, so every event method can call b
        // unconditionally.
        this.b = bridge != null ? bridge : ProtoConstants.DEFAULT_BRIDGE;
    }

    // 广告展示
    public void b() {
        ProtoConstants builder = ProtoConstants.create(0);
        b.call(121101, builder.build(), Void.class);
    }

    // 跳过视频
    public void bi() {
        ProtoConstants builder = ProtoConstants.create(0);
        b.call(121108, builder.build(), Void.class);
    }

    // 点击下载栏
    public void c() {
        ProtoConstants builder = ProtoConstants.create(0);
        b.call(121102, builder.build(), Void.class);
    }

    // 视频播放出错
    public void dj() {
        ProtoConstants builder = ProtoConstants.create(0);
        b.call(121105, builder.build(), Void.class);
    }

    // 广告关闭
    public void g() {
        ProtoConstants builder = ProtoConstants.create(0);
        b.call(121103, builder.build(), Void.class);
    }

    // 视频播放完成
    public void im() {
        ProtoConstants builder = ProtoConstants.create(0);
        b.call(121104, builder.build(), Void.class);
    }

    public void b(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg) {
        // Capacity 5 covers slots 0 to 4. The receiver reads them back in this exact order under
        // code 121106, so reordering here would feed wrong values to onRewardVerify.
        ProtoConstants builder = ProtoConstants.create(5);
        builder.setBoolean(0, rewardVerify);
        builder.setInt(1, rewardAmount);
        builder.setString(2, rewardName);
        builder.setInt(3, errorCode);
        builder.setString(4, errorMsg);
        b.call(121106, builder.build(), Void.class);
    }

    // boolean, int, Bundle
    public void b(boolean isRewardValid, int rewardType, Bundle extraInfo) {
        // Three slots: the validity flag, an int, and the Bundle. The receiver reads slot 1 into
        // rewardAmount1 and passes it to onRewardArrived as the amount.
        ProtoConstants builder = ProtoConstants.create(3);
        builder.setBoolean(0, isRewardValid);
        builder.setInt(1, rewardType);
        builder.setObject(2, extraInfo);
        b.call(121107, builder.build(), Void.class);
    }
}
