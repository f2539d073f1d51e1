/*
 * Runs one reward-video round at a time through the fields of a shared instance. The backend's
 * answer picks the ad code id, the ad SDK loads with it, and the video is shown on the given
 * context as soon as it loads. query() builds the shared report parameters from the loaded ad's
 * ecpm and network name, so every report call needs rewardAd to be set by a successful load first.
 * loadVideo clears the rewarded flag and claimReward sets it, so each loaded video claims at most
 * once, even when both reward callbacks fire.
 */
package ad.reward;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.ArrayMap;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;

import http.HttpCallback;
import http.HttpRequest;

import app.common.AnalyticsEvents;
import app.common.AppUtils;

import config.AppConfig;

/**
 * Singleton for reward videos, built like InterstitialAdManager: actionLoad gives aid and tid, the
 * video is loaded and shown, show and click go to actionShowed/actionClicked, and a verified reward
 * asks actionReward for the reward and redbag. Each load overwrites the previous load's fields.
 */
public class RewardVideoLoader {

    /**
     * Endpoint names such as actionLoad are appended directly after this base, so the trailing
     * slash is part of every request path.
     */
    private static final String API = "https://backend.example/earn/xclxx/v1/system/";
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile RewardVideoLoader instance;

    private Context context;
    private int adType;
    /**
     * Holds the caller's tid argument from loadReward. It is sent only with actionReward, as the
     * ticket parameter.
     */
    private String ticket = "";
    private String codeId = "";
    /**
     * The backend's tid from the actionLoad answer, sent with every report; it stays "0" until an
     * answer carries a usable aid.
     */
    private String tid = "0";
    private RewardCallback callback;
    private TTRewardVideoAd rewardAd;
    /**
     * Reset for each loaded video and set by the first claim, so a second reward callback for the
     * same video does nothing.
     */
    private boolean rewarded;
    /**
     * Set when the ad shows; onAdClose subtracts it to report how many whole seconds were watched.
     */
    private long showTime;

    /**
     * The first null check avoids locking once the instance exists; the second, inside the lock,
     * stops two threads from each creating one.
     */
    public static RewardVideoLoader getInstance() {
        if (instance == null) {
            synchronized (RewardVideoLoader.class) {
                if (instance == null) {
                    instance = new RewardVideoLoader();
                }
            }
        }
        return instance;
    }

    /**
     * Every field is stored before the request because the HTTP callbacks, and later the ad
     * listener, read them instead of the arguments.
     */
    public void loadReward(Context context, int type, String tid, RewardCallback callback) {
        this.context = context;
        this.adType = type;
        this.ticket = tid;
        this.callback = callback;
        new HttpRequest(context, new HttpCallback() {
            @Override
            public void onSuccess(ArrayMap<String, Object> map) {
                // String.valueOf turns a missing aid into "null", which AppUtils.isEmpty counts as
                // empty, so both a missing and a blank aid take the failure branch.
                if (map.containsKey("aid") && !AppUtils.isEmpty(String.valueOf(map.get("aid")))) {
                    // The qualifier is needed because the loadReward parameter tid shadows the
                    // field inside this anonymous class.
                    RewardVideoLoader.this.tid = String.valueOf(map.get("tid"));
                    codeId = String.valueOf(map.get("aid"));
                    loadVideo();
                } else {
                    // Reported with code 222. No video is loaded and the caller's callback is not
                    // told.
                    AnalyticsEvents.reportVideoAdLoad(RewardVideoLoader.this.context, false, 222, "load接口返回aid为空");
                }
            }

            @Override
            public void onError(ArrayMap<String, Object> map, Context ctx) {
                // A missing code becomes -1, which falls into the fallback branch below.
                int code = map.containsKey("code") ? Integer.parseInt(String.valueOf(map.get("code"))) : -1;
                // 40304 goes to HttpCallback's default handling, 40303 loads nothing, and any
                // other code, including -1, still loads a video with the fixed code id.
                if (code == 40304) {
                    super.onError(map, ctx);
                } else if (code != 40303) {
                    codeId = "YOUR_REWARD_CODE_ID";
                    loadVideo();
                }
                // The failure is reported for every error code, even when the fallback load goes
                // ahead.
                AnalyticsEvents.reportVideoAdLoad(RewardVideoLoader.this.context, false, code, "load接口报错");
            }
        }, "GET").request(API + "actionLoad?minor=2&class=10003&channel=" + AppConfig.channel + "&type=" + type, null);
    }

    /**
     * With type 3 and tid "12" this gives
     * "?class=10003&channel=<channel>&type=3&ecpm=<ecpm>&tid=12&platformname=<sdk>"; callers
     * append further parameters starting with '&'.
     */
    private String query() {
        return "?class=10003&channel=" + AppConfig.channel + "&type=" + adType
                + "&ecpm=" + rewardAd.getMediationManager().getShowEcpm().getEcpm() + "&tid=" + tid
                + "&platformname=" + rewardAd.getMediationManager().getShowEcpm().getSdkName();
    }

    private void loadVideo() {
        // Cleared before each new load so the coming video can claim its own reward.
        rewarded = false;
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId)
                .setOrientation(1)
                .setUserID(TTAdManagerHolder.getUserId())
                .build();
        TTAdNative adNative = TTAdManagerHolder.getAdManager().createAdNative(context);
        adNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                AnalyticsEvents.reportVideoAdLoad(context, false, code, message);
            }

            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
                AnalyticsEvents.reportVideoAdLoad(context, true, 0, "");
                // Stored before the listener is attached and the ad shown, so query() in onAdShow
                // reads this ad's ecpm.
                rewardAd = ad;
                ad.setRewardAdInteractionListener(new Listener());
                // The context is cast to Activity, so loadReward must be given an Activity or this
                // throws ClassCastException.
                ad.showRewardVideoAd((Activity) context);
            }

            // The video is shown as soon as it loads rather than after caching, so both cache
            // callbacks do nothing.
            @Override
            public void onRewardVideoCached() {
            }

            @Override
            public void onRewardVideoCached(TTRewardVideoAd ad) {
            }
        });
    }

    /** Asks the backend for the verified reward once per video; its answer reaches the callback. */
    private void claimReward() {
        // Test and set happen together here, so only the first verified reward per video reaches
        // the backend.
        if (rewarded) return;
        rewarded = true;
        // The callback is captured now, so a later loadReward that replaces the field cannot
        // redirect this answer.
        final RewardCallback cb = callback;
        new HttpRequest(context, new HttpCallback() {
            @Override
            public void onSuccess(ArrayMap<String, Object> map) {
                if (cb != null) {
                    // The raw answer is delivered before the plain success notice, so a callback
                    // overriding both can use the data in onRewardSuccess.
                    cb.onRewardSuccessData(map);
                    cb.onRewardSuccess();
                }
            }
        }, "GET").request(API + "actionReward" + query() + "&ticket=" + ticket, null);
    }

    /**
     * A non-static inner class, so every event reads the loader's current fields, such as context
     * and callback, at the moment it fires.
     */
    private class Listener implements TTRewardVideoAd.RewardAdInteractionListener {
        @Override
        public void onAdShow() {
            showTime = System.currentTimeMillis();
            AnalyticsEvents.reportVideoAdShow(context, true, 0, "");
            // No callback is given, so the backend's answer to the show report is ignored.
            new HttpRequest(context, null, "GET").request(API + "actionShowed" + query(), null);
        }

        @Override
        public void onAdVideoBarClick() {
            // The ticket of a clicked video is what the trial tasks claim with.
            new HttpRequest(context, new HttpCallback() {
                @Override
                public void onSuccess(ArrayMap<String, Object> map) {
                    // The stored ticket changes only when the answer carries one.
                    if (map.get("ticket") != null) AppConfig.videoTicket = String.valueOf(map.get("ticket"));
                }
            }, "GET").request(API + "actionClicked" + query(), null);
            // The caller hears about the click right away, without waiting for the actionClicked
            // answer.
            if (callback != null) callback.onVideoClick();
        }

        @Override
        public void onAdClose() {
            // Integer division drops partial seconds: 15,900 ms after the show reports 15.
            AnalyticsEvents.reportVideoAdClose(context, (int) ((System.currentTimeMillis() - showTime) / 1000));
        }

        @Override
        public void onVideoComplete() {
            AnalyticsEvents.reportVideoAdEnd(context);
        }

        @Override
        public void onVideoError() {
            // Playback errors are reported as failed shows with code 111.
            AnalyticsEvents.reportVideoAdShow(context, false, 111, "视频播放出错");
        }

        @Override
        public void onSkippedVideo() {
            AnalyticsEvents.reportVideoAdSkip(context);
        }

        @Override
        public void onRewardVerify(boolean verify, int amount, String name, int code, String msg) {
            // Both this callback and onRewardArrived call claimReward; the rewarded flag makes
            // whichever comes second a no-op.
            if (verify) claimReward();
        }

        @Override
        public void onRewardArrived(boolean valid, int type, Bundle extra) {
            if (valid) claimReward();
        }
    }

    /**
     * A class with empty methods rather than an interface, so callers override only the events
     * they need.
     */
    public static class RewardCallback {
        public void onRewardSuccess() {
        }

        public void onRewardSuccessData(ArrayMap<String, Object> data) {
        }

        public void onVideoClick() {
        }
    }
}
