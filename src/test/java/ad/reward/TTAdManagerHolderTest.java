/*
 * Checks that the ad holder initialises its SDK at most once and preloads ads for a user only once
 * while ads stay enabled. It reads what was preloaded from the mediation manager's preloaded list.
 * Each test starts from App.reset(). adsOffThenOn clears that list and runs preload once with ads
 * disabled before the next scenario.
 */
package ad.reward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.ArrayMap;

import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.mediation.IMediationPreloadRequestInfo;
import com.bytedance.sdk.openadsdk.mediation.MediationPreloadRequestInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

import config.AppConfig;
import testing.App;
import testing.AppTestRunner;

@RunWith(AppTestRunner.class)
public class TTAdManagerHolderTest {
    /**
     * This list belongs to the SDK's mediation manager. Each preload shows up in it as request
     * infos whose ad slots carry a user id.
     */
    private final List<IMediationPreloadRequestInfo> preloaded = TTAdSdk.getMediationManager().preloaded;
    private final Activity activity = Robolectric.buildActivity(Activity.class).get();

    @Before
    public void setUp() {
        App.reset();
    }

    /**
     * Empties the recorded preloads and calls preload with ads disabled. Only what the following
     * enabled calls add is then compared.
     */
    private void adsOffThenOn() {
        preloaded.clear();
        AppConfig.adsEnabled = false;
        TTAdManagerHolder.preload(activity);
        AppConfig.adsEnabled = true;
    }

    private String users() {
        // Appends each recorded slot's user id and a space, so two entries read as "u1001 null ".
        return preloaded.stream().map(i -> ((MediationPreloadRequestInfo) i).adSlot.userID + " ").collect(Collectors.joining());
    }

    @Test
    public void initRunsOnce() {
        TTAdManagerHolder.init(activity);
        TTAdManagerHolder.init(activity);
        App.idle();
        assertTrue(TTAdSdk.isInitSuccess());
        // Two init calls may leave at most one log entry under the holder's tag.
        assertTrue(ShadowLog.getLogsForTag("TTAdManagerHolder").size() <= 1);
    }

    @Test
    public void preloadRunsOncePerUserWhileAdsAreOn() {
        // The nanoTime suffix keeps this id distinct from any id used earlier in the same process.
        String uuid = "u" + System.nanoTime();
        AppConfig.userInfo = new ArrayMap<>();
        AppConfig.userInfo.put("uuid", uuid);
        TTAdManagerHolder.preload(activity);
        AppConfig.userInfo.put("uuid", "other");
        TTAdManagerHolder.preload(activity);
        // One preload call records two request infos, one with the user id and one with a null id.
        // The second call, made with another uuid, adds nothing.
        assertEquals(uuid + " null ", users());
        adsOffThenOn();
        AppConfig.userInfo.put("uuid", uuid);
        TTAdManagerHolder.preload(activity);
        // Turning ads off and on again does not preload the same user a second time.
        assertEquals("", users());
        adsOffThenOn();
        AppConfig.userInfo = null;
        TTAdManagerHolder.preload(activity);
        // With no user info, the holder first requests /user/profile. It then preloads with the
        // returned uuid u1001 and stores that info in AppConfig.
        App.awaitRequests("/user/profile", 1);
        assertEquals("u1001 null ", users());
        assertEquals("u1001", AppConfig.userInfo.get("uuid"));
    }
}
