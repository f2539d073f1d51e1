/*
 * Sends play-again condition requests: b packs an index and a controller object into a two-slot
 * set under code 122101, which the controller-side c_2 handles.
 */
package com.bytedance.sdk.openadsdk.yy.b.c.b;

import com.bykv.vk.openvk.api.proto.Bridge;

import proto.ProtoConstants;

/**
 * 累加观看结果返回类
 */
public class c_2 {
    private final Bridge b;

    public c_2(Bridge bridge) {
        // Null falls back to the shared default bridge.
        this.b = bridge != null ? bridge : ProtoConstants.DEFAULT_BRIDGE;
    }

    public void b(int index, com.bytedance.sdk.openadsdk.hh.b.b.c.b.b_2 controller) {
        ProtoConstants builder = ProtoConstants.create(2);
        builder.setInt(0, index);
        builder.setObject(1, controller);
        b.call(122101, builder.build(), Void.class);
    }
}
