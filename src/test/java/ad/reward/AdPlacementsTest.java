/*
 * Robolectric tests for the feed, interstitial and reward-video loaders, run against scripted
 * backend answers. A shadow of MobclickAgent records analytics events into the shared events list,
 * and the interstitial listener appends close or fail to log. Each test therefore checks both the
 * requests sent, read back by path, and the order of events. setUp resets the app, logs in, opens
 * a plain Activity and clears events, because the static list outlives each test.
 */
package ad.reward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.util.ArrayMap;
import android.widget.LinearLayout;

import com.baidu.mobads.sdk.api.ExpressInterstitialAd;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.umeng.analytics.MobclickAgent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import config.AppConfig;
import prefs.PrefsHelper;
import testing.App;
import testing.AppTestRunner;

@RunWith(AppTestRunner.class)
@Config(shadows = AdPlacementsTest.Umeng.class)
public class AdPlacementsTest {
    /**
     * Static because the shadow's methods are static; it must be cleared between tests.
     */
    static final List<String> events = new ArrayList<>();

    @Implements(MobclickAgent.class)
    public static class Umeng {
        @Implementation
        protected static void onEventObject(Context c, String id, Map<String, Object> m) {
            // Joins id, methodType and error_code, with missing ones as empty, so one string such
            // as VideoAdLoad0 captures all three.
            events.add(id + m.getOrDefault("methodType", "") + m.getOrDefault("error_code", ""));
        }

        @Implementation
        protected static void onEvent(Context c, String id) {
            events.add(id);
        }
    }

    private Activity a;
    private final StringBuilder log = new StringBuilder();
    /**
     * Shared by every interstitial load; its text is checked and reset in each round.
     */
    private final InterstitialAdManager.InterstitialListener listener = new InterstitialAdManager.InterstitialListener() {
        @Override
        public void onAdClose() {
            log.append("close ");
        }

        @Override
        public void onAdFailed() {
            log.append("fail ");
        }
    };

    @Before
    public void setUp() {
        App.reset();
        App.login();
        a = App.open(Activity.class, null);
        events.clear();
    }

    private static void nextAd(String tid, int channel) {
        // Scripts a code-0 load answer; e.g. nextAd("t1", 1) gives
        // {"aid":"a1","tid":"t1","channel":1}.
        App.next("actionLoad", 0, "", "{\"aid\":\"a1\",\"tid\":\"" + tid + "\",\"channel\":" + channel + "}");
    }

    private static String last(String path) {
        // The query string of the most recent request to that path.
        return App.requests(path).getJSONObject(App.requests(path).size() - 1).getString("query");
    }

    private LinearLayout container() {
        // Sets a fresh LinearLayout as content, so the loader gets an attached container.
        LinearLayout box = new LinearLayout(a);
        a.setContentView(box);
        return box;
    }

    // Feed ad: config 10002/22, attached and rendered, show (with Baidu record) and click reported, dislike clears.
    @Test
    public void feedAdShowsInItsContainer() {
        // The flag is set before the load; the test expects the show to clear it and to store a
        // record starting with test|12.5|.
        PrefsHelper.getInstance(a).putString("BaiduCustomerNativeBindding", "1");
        nextAd("t1", 1);
        LinearLayout box = container();
        new FeedAdLoader(a).bindContainer(box);
        App.awaitRequests("actionShowed", 1);
        assertTrue(last("actionLoad").contains("class=10002&channel=&type=22"));
        assertTrue(last("actionShowed").endsWith("class=10002&channel=&type=22&ecpm=12.5&tid=t1&platformname=test"));
        assertEquals("[XxlAdonFeedAdLoad0, XxlAdonAdShow0]", events.toString());
        assertEquals("", PrefsHelper.getInstance(a).getString("BaiduCustomerNativeBindding"));
        assertTrue(PrefsHelper.getInstance(a).getString("BaiduCustomerNative").startsWith("test|12.5|"));
        // A click must report actionClicked with the same tid, and a long click, used as dislike,
        // must empty the container.
        box.getChildAt(0).performClick();
        assertTrue(App.awaitRequests("actionClicked", 1).getJSONObject(0).getString("query").endsWith("tid=t1&platformname=test"));
        box.getChildAt(0).performLongClick();
        assertEquals(0, box.getChildCount());
    }

    // Interstitial: channel 3 polls the Baidu ad until ready, others play the full-screen video; cancelTimer stops a pending show.
    @Test
    public void interstitialTakesItsChannelsAd() {
        // Both fake SDKs then click on their own, so each shown ad also reports actionClicked.
        ExpressInterstitialAd.testClick = TTAdNative.testClick = true;
        String[] want = {"ecpm=100&tid=t3&platformname=", "ecpm=12.5&tid=t1&platformname=test"};
        for (int i = 0; i < 2; i++) {
            // Round 0 scripts tid t3 on channel 3 and round 1 tid t1 on channel 1 (3 - 2*i); want
            // holds each round's expected tail.
            nextAd("t" + (3 - 2 * i), 3 - 2 * i);
            InterstitialAdManager.getInstance().load(a, 18, listener);
            App.awaitRequests("actionShowed", i + 1);
            App.awaitRequests("actionClicked", i + 1);
            assertTrue(last("actionLoad").endsWith("class=10001&channel=&type=18"));
            assertTrue(last("actionShowed").endsWith("type=18&" + want[i]));
            assertTrue(last("actionClicked").endsWith("type=18&" + want[i]));
            // Advancing the clock one second lets the shown ad close, which the listener logs as
            // close.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals("close ", log.toString());
            log.setLength(0);
        }
        nextAd("t4", 3);
        events.clear();
        InterstitialAdManager.getInstance().load(a, 18, listener);
        // Waits only for the channel-3 ad to load, then cancels before it shows; after settling,
        // actionShowed must still hold just the two shows from the loop.
        App.waitUntil(() -> events.contains("CpAdonADLoaded0"));
        InterstitialAdManager.getInstance().cancelTimer();
        for (int i = 0; i < 3; i++) App.settle();
        assertEquals(2, App.requests("actionShowed").size());
    }

    // Reward video: shown, click keeps the ticket, the verified reward is claimed once and reaches the callback; skip pays nothing.
    @Test
    public void rewardVideoPaysAfterAVerifiedView() {
        TTAdNative.testClick = true;
        nextAd("t5", 1);
        RewardVideoLoader.getInstance().loadReward(a, 1, "tk", new RewardVideoLoader.RewardCallback() {
            @Override
            public void onRewardSuccessData(ArrayMap<String, Object> d) {
                log.append(d.get("reward")).append(' ').append(d.get("redbag")).append(' ');
            }

            @Override
            public void onRewardSuccess() {
                log.append("ok");
            }

            @Override
            public void onVideoClick() {
                log.append("click ");
            }
        });
        App.waitUntil(() -> log.toString().endsWith("ok"));
        // Expected order: the click during playback, then the claimed reward and redbag, then
        // success.
        assertEquals("click 100 0.1 ok", log.toString());
        assertTrue(last("actionLoad").endsWith("class=10003&channel=&type=1"));
        assertTrue(last("actionShowed").endsWith("type=1&ecpm=12.5&tid=t5&platformname=test"));
        assertTrue(last("actionReward").endsWith("tid=t5&platformname=test&ticket=tk"));
        App.awaitRequests("actionClicked", 1);
        // The click must leave a non-empty video ticket in AppConfig.
        assertTrue(AppConfig.videoTicket.length() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("[VideoAdLoad0, VideoAdShow0, VideoAdEnd, VideoAdClose]", events.toString());
        // With skip forced and a null callback, the second view must claim nothing, so
        // actionReward stays at one request.
        TTAdNative.testSkip = true;
        events.clear();
        RewardVideoLoader.getInstance().loadReward(a, 1, "tk", null);
        App.waitUntil(() -> events.contains("VideoAdSkip"));
        App.settle();
        assertEquals(1, App.requests("actionReward").size());
    }

    // Every loader: empty aid reports 222; 40303 is silent; 40304 toasts; any other code loads the fallback ad.
    @Test
    public void loadAnswersFollowTheirCodes() {
        // kinds and starts line up by index: feed, interstitial, reward video.
        String[] kinds = {"XxlAdonLoadApi", "CpAdonLoadApi", "VideoAdLoad"};
        Runnable[] starts = {() -> new FeedAdLoader(a).bindContainer(container()),
                () -> InterstitialAdManager.getInstance().load(a, 18, listener),
                () -> RewardVideoLoader.getInstance().loadReward(a, 1, "", null)};
        int shown = 0;
        for (int k = 0; k < 3; k++) {
            for (int code : new int[]{0, 40303, 40304, 40500}) {
                // Code 0 with an empty aid must be reported as 222; every other code carries the
                // message m<code> and no data.
                App.next("actionLoad", code, "m" + code, code == 0 ? "{\"aid\":\"\"}" : null);
                ShadowToast.reset();
                starts[k].run();
                // For example, k 1 with code 40304 waits for CpAdonLoadApi40304.
                String event = kinds[k] + (code == 0 ? 222 : code);
                App.waitUntil(() -> events.contains(event));
                // Only 40500 loads a fallback ad that shows, so the expected actionShowed count
                // rises by one for each loader.
                if (code == 40500) shown++;
                App.awaitRequests("actionShowed", shown);
                assertEquals(event, shown, App.requests("actionShowed").size());
                // A toast with the message appears only for 40304.
                assertEquals(event, code == 40304 ? "m40304" : null, App.toast());
                events.clear();
            }
        }
        // Across the interstitial's four answers the listener logged exactly two failures and no
        // close.
        assertEquals("fail fail ", log.toString());
        // Forces both fake SDKs to fail, so each channel's load must add exactly one "fail " to
        // log.
        ExpressInterstitialAd.testError = TTAdNative.testError = 1;
        for (int ch : new int[]{3, 1}) {
            // The target is five more than the current length, the length of "fail ".
            int n = log.length() + 5;
            nextAd("t6", ch);
            InterstitialAdManager.getInstance().load(a, 18, listener);
            App.waitUntil(() -> log.length() == n);
        }
    }
}
