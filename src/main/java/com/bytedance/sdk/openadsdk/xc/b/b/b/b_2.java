/*
 * Adapts a full-screen video interaction listener to the Bridge protocol. call matches the numeric
 * event code to one listener callback and ignores the value set, then passes the same arguments to
 * the hook b. With a null listener, call returns at once and skips the hook too. values returns
 * the shared default value set.
 */
package com.bytedance.sdk.openadsdk.xc.b.b.b;

import com.bykv.vk.openvk.api.proto.Bridge;
import com.bykv.vk.openvk.api.proto.ValueSet;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;

import proto.ProtoConstants;

/**
 * 全屏视频播放实现类
 */
public class b_2 implements Bridge {
    /**
     * Target of every dispatched event; may be null, in which case call does nothing.
     */
    private final TTFullScreenVideoAd.FullScreenVideoAdInteractionListener c;
    private ValueSet b;

    public b_2(TTFullScreenVideoAd.FullScreenVideoAdInteractionListener listener) {
        this.c = listener;
        this.b = ProtoConstants.DEFAULT_VALUE_SET;
    }

    @Override
    public <T> T call(int type, ValueSet valueSet, Class<T> returnClass) {
        if (c == null) {
            return null;
        }
        switch (type) {
            case 131101:
                c.onAdShow();
                break;
            case 131102:
                c.onAdVideoBarClick();
                break;
            case 131103:
                c.onAdClose();
                break;
            case 131104:
                c.onVideoComplete();
                break;
            case 131105:
                c.onSkippedVideo();
                break;
        }
        // Reached for matched and unmatched codes alike, so a subclass sees each event after the
        // listener has handled it.
        b(type, valueSet, returnClass);

        return null;
    }

    @Override
    public ValueSet values() {
        return b;
    }

    // 事件分发后供子类扩展
    protected void b(int type, ValueSet valueSet, Class returnClass) { }
}
