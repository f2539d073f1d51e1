/*
 * Sender side of the full-screen video event channel. Each method sends one event code with an
 * empty value set to the wrapped Bridge and discards the result. The codes match the ones the
 * listener-side b_2 switches on: for example, g sends 131103, which that side routes to onAdClose.
 */
package com.bytedance.sdk.openadsdk.xc.b.c.b;

import com.bykv.vk.openvk.api.proto.Bridge;

import proto.ProtoConstants;

/**
 * 全屏视频播放结果返回类
 */
public class b_2 {
    private final Bridge b;

    public b_2(Bridge bridge) {
        // A null bridge is replaced by the shared default, so the event methods can call b without
        // a null check.
        this.b = bridge != null ? bridge : ProtoConstants.DEFAULT_BRIDGE;
    }

    // 广告展示
    public void b() {
        ProtoConstants builder = ProtoConstants.create(0);
        b.call(131101, builder.build(), Void.class);
    }

    // 点击下载栏
    public void c() {
        ProtoConstants builder = ProtoConstants.create(0);
        b.call(131102, builder.build(), Void.class);
    }

    // 跳过视频
    public void dj() {
        ProtoConstants builder = ProtoConstants.create(0);
        b.call(131105, builder.build(), Void.class);
    }

    // 广告关闭
    public void g() {
        ProtoConstants builder = ProtoConstants.create(0);
        b.call(131103, builder.build(), Void.class);
    }

    // 视频播放完成
    public void im() {
        ProtoConstants builder = ProtoConstants.create(0);
        b.call(131104, builder.build(), Void.class);
    }
}
