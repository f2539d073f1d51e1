/*
 * Verifies that each AnalyticsEvents report method sends one analytics event under its fixed id.
 * Reports with parameters also send a map of named attributes with typed values. A Robolectric
 * shadow replaces the analytics agent's two static send methods and appends each call to a shared
 * list. expect() then consumes that list in the order the reports were made.
 */
package app.common;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import testing.AppTestRunner;

@RunWith(AppTestRunner.class)
@Config(shadows = AnalyticsEventsTest.ShadowMobclickAgent.class)
public class AnalyticsEventsTest {
    /**
     * Static so the shadow's static methods can reach it. It outlives test instances, which is why
     * it is cleared before each test.
     */
    static final List<Object[]> calls = new ArrayList<>();

    @Implements(MobclickAgent.class)
    public static class ShadowMobclickAgent {
        @Implementation
        protected static void onEvent(Context context, String id) {
            calls.add(new Object[]{id, null});
        }

        @Implementation
        protected static void onEventObject(Context context, String id, Map<String, Object> map) {
            // The map is kept as passed, so expect() compares the exact keys and value objects the
            // report built.
            calls.add(new Object[]{id, map});
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void clear() {
        calls.clear();
    }

    /**
     * Removes the oldest recorded call, so expectations must follow report order. A missing call
     * makes remove(0) throw.
     */
    private void expect(String id, Object... keyValues) {
        Object[] call = calls.remove(0);
        assertEquals(id, call[0]);
        if (keyValues.length == 0) {
            assertEquals(null, call[1]);
            return;
        }
        Map<String, Object> want = new HashMap<>();
        // keyValues must alternate key and value; an odd count overruns at i + 1.
        for (int i = 0; i < keyValues.length; i += 2) {
            want.put((String) keyValues[i], keyValues[i + 1]);
        }
        // HashMap equality compares values with equals, so Boolean true or Integer 3 must arrive
        // as those types, not as strings or longs.
        assertEquals(want, call[1]);
    }

    @Test
    public void eachReportSendsItsIdAndTypedAttributes() {
        AnalyticsEvents.reportCpAd(context, true, "show", 3, "m");
        AnalyticsEvents.reportXxlAd(context, false, "click", 4, "n");
        AnalyticsEvents.reportLaunchAppError(context, 5, "e");
        AnalyticsEvents.reportLoginAppError(context, 6, "f");
        AnalyticsEvents.reportVideoAdClose(context, 30);
        AnalyticsEvents.reportVideoAdLoad(context, true, 0, "");
        AnalyticsEvents.reportVideoAdShow(context, false, 7, "g");
        AnalyticsEvents.reportLlxSceneReport(context, 3, 1);
        AnalyticsEvents.reportJdAppInstall(context);
        AnalyticsEvents.reportJdDoubleBtnClick(context);
        AnalyticsEvents.reportJdDoubleDialogShow(context);
        AnalyticsEvents.reportJdTxBtnClick(context);
        AnalyticsEvents.reportTixianPageShow(context);
        AnalyticsEvents.reportVideoAdEnd(context);
        AnalyticsEvents.reportVideoAdSkip(context);

        expect("CpAd", "ad_state", true, "methodType", "show", "error_code", 3, "error_msg", "m");
        expect("XxlAd", "ad_state", false, "methodType", "click", "error_code", 4, "error_msg", "n");
        expect("LaunchAppError", "error_code", 5, "error_msg", "e");
        expect("LoginAppError", "error_code", 6, "error_msg", "f");
        expect("VideoAdClose", "video_during", 30);
        // An empty message and zero code are still sent as attributes rather than dropped.
        expect("VideoAdLoad", "load_state", true, "error_code", 0, "error_msg", "");
        expect("VideoAdShow", "show_state", false, "error_code", 7, "error_msg", "g");
        expect("llxSceneReport", "scene_type", 3, "opera_type", 1);
        // These reports carry no attributes and take the id-only path.
        for (String id : new String[]{"JdAppInstall", "JdDoubleBtnClick", "JdDoubleDialogShow", "JdTxBtnClick",
                "TixianPageShow", "VideoAdEnd", "VideoAdSkip"}) {
            expect(id);
        }
    }
}
