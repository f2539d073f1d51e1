/*
 * Starts TTAdSdk once per process, gives ad loaders its manager, and preloads two mediation slots
 * for the current user. preload takes the user id from AppConfig.userInfo or, when that is null,
 * fetches the profile through ProfileUpdater. In both cases the preload runs only when the id
 * differs from the stored one. The static preloadStarted flag lets only the first call go ahead
 * while ads stay enabled.
 */
package ad.reward;

import android.app.Activity;
import android.content.Context;
import android.util.ArrayMap;
import android.util.Log;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.mediation.IMediationPreloadRequestInfo;
import com.bytedance.sdk.openadsdk.mediation.MediationPreloadRequestInfo;
import com.qq.e.R;

import http.HttpCallback;

import profile.ProfileUpdater;

import java.util.ArrayList;
import java.util.List;

import config.AppConfig;

/**
 * Helper class to call the init in TTAdSdk, to ensure that the initialization only needs to be
 * executed once.
 **/
public class TTAdManagerHolder {

    /**
     * uuid of the user the last preload ran for. It starts empty, so any non-empty first id
     * triggers a preload.
     */
    private static String userId = "";

    private static boolean initialized;

    static String getUserId() {
        return userId;
    }

    /**
     * Set by the first call while ads are enabled and cleared only when a call finds ads disabled,
     * so every later call returns at once.
     */
    private static boolean preloadStarted = false;

    private static TTAdConfig buildConfig(Context context) {
        return new TTAdConfig.Builder()
                .appId("YOUR_APP_ID")
                .appName(context.getString(R.string.app_name))
                .debug(false)
                .useMediation(true) // Whether to enable mediation.
                .build();
    }

    private static void initSdk(Context context) {
        // initialized is set as soon as start is called, whatever its outcome. A failure is only
        // logged, and later calls do not retry.
        if (!initialized) {
            TTAdSdk.init(context, buildConfig(context));
            TTAdSdk.start(new TTAdSdk.Callback() {
                @Override
                public void success() {
                    Log.i("TTAdManagerHolder", "success: " + TTAdSdk.isInitSuccess());
                }

                @Override
                public void fail(int code, String msg) {
                    Log.i("TTAdManagerHolder", "fail:  code = " + code + " msg = " + msg);
                }
            });
            initialized = true;
        }
    }

    public static TTAdManager getAdManager() {
        return TTAdSdk.getAdManager();
    }

    public static void init(Context context) {
        initSdk(context);
    }

    public static void preload(Activity activity) {
        try {
            if (!AppConfig.adsEnabled) {
                // The flag is reset, so a call made after ads are enabled again can preload.
                preloadStarted = false;
                return;
            }
            if (preloadStarted)
                return;
            preloadStarted = true;
            if (AppConfig.userInfo != null) {
                // An unchanged uuid skips the preload. A missing uuid is compared as the text
                // "null".
                if (userId.equals(String.valueOf(AppConfig.userInfo.get("uuid")))) {
                    return;
                }
                userId = String.valueOf(AppConfig.userInfo.get("uuid"));
                preloadMediation(activity, userId);
            } else {
                // Without cached user info the profile is fetched first, and the uuid in its reply
                // is compared and stored the same way.
                new ProfileUpdater(activity, new HttpCallback() {
                    @Override
                    public void onSuccess(ArrayMap<String, Object> arrayMap) {
                        if (getUserId().equals(String.valueOf(arrayMap.get("uuid")))) {
                            return;
                        }
                        userId = String.valueOf(arrayMap.get("uuid"));
                        preloadMediation(activity, getUserId());
                    }
                }).update();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void preloadMediation(Activity activity, String userId) {
        try {
            List<IMediationPreloadRequestInfo> list = new ArrayList<>();
            // The reward slot carries the user id; the full-screen slot below does not.
            AdSlot slot = new AdSlot.Builder()
                    .setCodeId("YOUR_REWARD_CODE_ID")
                    .setOrientation(1)
                    .setUserID(userId)
                    .build();
            List<String> keys = new ArrayList<>();
            keys.add("YOUR_REWARD_CODE_ID");
            IMediationPreloadRequestInfo info = new MediationPreloadRequestInfo(
                    7,
                    slot,
                    keys
            );
            list.add(info);
            AdSlot slot2 = new AdSlot.Builder()
                    .setCodeId("YOUR_FULLSCREEN_CODE_ID")
                    .setOrientation(1)
                    .build();
            List<String> keys2 = new ArrayList<>();
            // Uses the same code id that InterstitialAdManager falls back to on a config error.
            keys2.add("YOUR_FULLSCREEN_CODE_ID");
            IMediationPreloadRequestInfo info2 = new MediationPreloadRequestInfo(
                    8,
                    slot2,
                    keys2
            );
            list.add(info2);
            TTAdSdk.getMediationManager().preload(activity, list, 2, 2);
        } catch (Exception e) {
            // Any exception while building or starting the preload is printed and the call
            // returns; preloadStarted stays set.
            e.printStackTrace();
        }
    }
}
