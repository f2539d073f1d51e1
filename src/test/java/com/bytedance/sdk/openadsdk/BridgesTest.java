/*
 * Checks that the SDK listener bridges pass events on to the listener interfaces they wrap. Each
 * test builds a recording listener as a dynamic proxy and wraps it in a bridge subclass whose
 * overridden hook logs "#" plus an event code. It then drives the bridge through a second wrapper
 * object and compares the whole shared log, in order, against the expected calls. JUnit makes a
 * new test instance per method, so each test starts with an empty log.
 */
package com.bytedance.sdk.openadsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Bundle;

import com.bykv.vk.openvk.api.proto.ValueSet;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import proto.ProtoConstants;
import testing.AppTestRunner;

@RunWith(AppTestRunner.class)
public class BridgesTest {
    /**
     * Filled in call order by the proxy listener, the overridden bridge hooks and the test
     * lambdas, so its order is the order in which the calls happened.
     */
    private final List<String> log = new ArrayList<>();

    @SuppressWarnings("unchecked")
    private <T> T listener(Class<T> type) {
        // Every interface method called on the proxy logs its name, plus its argument list when it
        // has one. The array is null for a method with no arguments, so onAdShow logs bare while
        // onRewardVerify logs [true, 5, coin, 2, late]. Returning null only fits void methods,
        // because a primitive return type would fail when the null is unboxed.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            log.add(m.getName() + (a == null ? "" : Arrays.asList(a)));
            return null;
        });
    }

    private void expect(String... calls) {
        // Compares the entire list, so an extra, missing or reordered call fails the test.
        assertEquals(Arrays.asList(calls), log);
    }

    @Test
    public void fullScreenEventsReachTheirListenerMethods() {
        // Overriding the protected hook records each event code. In the expected log, each code
        // sits right after the listener method it belongs to, for example onAdShow then #131101.
        com.bytedance.sdk.openadsdk.xc.b.b.b.b_2 bridge = new com.bytedance.sdk.openadsdk.xc.b.b.b.b_2(
                listener(TTFullScreenVideoAd.FullScreenVideoAdInteractionListener.class)) {
            @Override
            protected void b(int type, ValueSet v, Class c) { log.add("#" + type); }
        };
        com.bytedance.sdk.openadsdk.xc.b.c.b.b_2 s = new com.bytedance.sdk.openadsdk.xc.b.c.b.b_2(bridge);
        s.b(); s.c(); s.g(); s.im(); s.dj();
        // A direct call with code 9 has no listener method before it in the expected log, so only
        // #9 may be recorded.
        bridge.call(9, ProtoConstants.DEFAULT_VALUE_SET, Void.class);
        expect("onAdShow", "#131101", "onAdVideoBarClick", "#131102", "onAdClose", "#131103",
                "onVideoComplete", "#131104", "onSkippedVideo", "#131105", "#9");
    }

    @Test
    public void rewardEventsAndTheirValuesReachTheListener() {
        Bundle extra = new Bundle();
        com.bytedance.sdk.openadsdk.yy.b.b.b.b_2 bridge = new com.bytedance.sdk.openadsdk.yy.b.b.b.b_2(
                listener(TTRewardVideoAd.RewardAdInteractionListener.class)) {
            @Override
            protected void b(int type, ValueSet v, Class c) { log.add("#" + type); }
        };
        com.bytedance.sdk.openadsdk.yy.b.c.b.b_2 s = new com.bytedance.sdk.openadsdk.yy.b.c.b.b_2(bridge);
        // Reward arguments must arrive unchanged and in their order. The Bundle is matched through
        // its text in the expected log.
        s.b(); s.c(); s.g(); s.im(); s.dj(); s.b(true, 5, "coin", 2, "late"); s.b(true, 3, extra); s.bi();
        expect("onAdShow", "#121101", "onAdVideoBarClick", "#121102", "onAdClose", "#121103", "onVideoComplete",
                "#121104", "onVideoError", "#121105", "onRewardVerify[true, 5, coin, 2, late]", "#121106",
                "onRewardArrived[true, 3, " + extra + "]", "#121107", "onSkippedVideo", "#121108");
    }

    @Test
    public void playAgainConditionGoesOutAndItsAnswerComesBack() {
        Bundle answer = new Bundle();
        Bundle[] got = new Bundle[1];
        // The lambda logs the number it is asked about and answers at once, through the callback
        // it was handed, with the prepared Bundle.
        com.bytedance.sdk.openadsdk.yy.b.b.b.c_2 bridge = new com.bytedance.sdk.openadsdk.yy.b.b.b.c_2((n, cb) -> {
            log.add("ask" + n);
            cb.onConditionReturn(answer);
        }) {
            @Override
            protected void b(int type, ValueSet v, Class c) { log.add("#" + type); }
        };
        // The callback wrapper stores what it receives in got. assertSame below then requires the
        // very Bundle the lambda answered with, not a copy.
        new com.bytedance.sdk.openadsdk.yy.b.c.b.c_2(bridge).b(4, new com.bytedance.sdk.openadsdk.hh.b.b.c.b.b_2(b -> got[0] = b));
        expect("ask4", "#122101");
        assertSame(answer, got[0]);
    }

    /**
     * Passes only if none of these calls throws: a null bridge, a bridge built with a null
     * listener, and null arguments.
     */
    @Test
    public void nullBridgeOrListenerDoesNoHarm() {
        new com.bytedance.sdk.openadsdk.xc.b.c.b.b_2(null).b();
        new com.bytedance.sdk.openadsdk.yy.b.c.b.c_2(null).b(1, null);
        new com.bytedance.sdk.openadsdk.yy.b.c.b.b_2(new com.bytedance.sdk.openadsdk.yy.b.b.b.b_2(null)).b(true, 0, null);
        new com.bytedance.sdk.openadsdk.yy.b.c.b.c_2(new com.bytedance.sdk.openadsdk.yy.b.b.b.c_2(null))
                .b(1, new com.bytedance.sdk.openadsdk.hh.b.b.c.b.b_2(null));
    }
}
