/*
 * Loads and at once shows one interstitial per load call, through a single shared instance. load
 * stores the Context, ad type and listener, then asks the backend for an ad code. The reply picks
 * either a Baidu express interstitial, polled until it is ready, or a TTAdSdk full-screen video
 * that is shown as soon as it loads. Both paths report shows and clicks to the backend with the ad
 * type, eCPM and tid, and pass close and failure on to the listener. All state sits in fields of
 * the one instance, so a new load overwrites the context, type and listener of any load still
 * running.
 */
package ad.reward;

import android.app.Activity;
import android.content.Context;
import android.util.ArrayMap;

import com.baidu.mobads.sdk.api.ExpressInterstitialAd;
import com.baidu.mobads.sdk.api.ExpressInterstitialListener;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;

import http.HttpCallback;
import http.HttpRequest;

import app.common.AnalyticsEvents;
import app.common.AppUtils;

import java.util.Timer;
import java.util.TimerTask;

import config.AppConfig;
import prefs.PrefsHelper;

public class InterstitialAdManager {

    /**
     * Set by every load call and cast to Activity to show an ad, so callers must pass an Activity.
     */
    private Context context;
    /**
     * Holds the ad of the latest express load. The polling task and the show and click callbacks
     * read this field, not a captured copy.
     */
    private ExpressInterstitialAd expressAd;
    private String codeId = "";
    /**
     * Ad type given by the caller and echoed in the load, show and click URLs.
     */
    private int adType = 0;
    private String tid = "0";
    /**
     * Non-null only while the readiness poll runs. The poll itself, cancelTimer and a new express
     * load all clear it.
     */
    private Timer timer;
    /**
     * Milliseconds the poll has counted, 500 per run. The timer thread writes it and loadExpressAd
     * resets it.
     */
    private long elapsedMs = 0;

    private InterstitialListener listener;

    private void loadExpressAd() {

        // Stops the poll of an earlier express load, so the 3-second budget restarts at zero and
        // an old task cannot go on checking the newly assigned ad.
        elapsedMs = 0;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        expressAd = new ExpressInterstitialAd(context, codeId);

        expressAd.setLoadListener(new ExpressInterstitialListener() {
            @Override
            public void onNoAd(int errorCode, String message) {
                AnalyticsEvents.reportCpAd(context, false,
                        "onNoAd",
                        errorCode,
                        message);
                // A no-fill is reported with its error code and ends as onAdFailed. No poll is
                // started.
                if (listener != null) {
                    listener.onAdFailed();
                }
            }

            @Override
            public void onADLoaded() {

                AnalyticsEvents.reportCpAd(context, true,
                        "onADLoaded",
                        0, "");


                // Poll every 500 ms until the ad is ready to show, for up to 3 seconds
                timer = new Timer();
                // The first run is at 0 ms, then every 500 ms. Readiness is checked at 0, 500, ...
                // 2500 ms, six checks in all. The run at 3000 ms only cancels. If the ad never
                // becomes ready, nothing is shown and the listener gets no callback. The task runs
                // on the Timer's own thread, not the caller's, so the show is posted to the UI
                // thread, and the timer field is read once, as the main thread may clear it.
                timer.schedule(new TimerTask() {
                    public void run() {
                        Timer current = timer;
                        if (elapsedMs >= 3000) {
                            if (current != null) {
                                current.cancel();
                                timer = null;
                            }
                        } else {
                            if (expressAd != null) {
                                if (expressAd.isReady()) {
                                    Activity activity = (Activity) context;
                                    // The timer is cancelled in the same run that posts the show,
                                    // so a ready ad is posted only once.
                                    activity.runOnUiThread(() -> expressAd.show(activity));
                                    if (current != null) {
                                        current.cancel();
                                        timer = null;
                                    }
                                }
                            }
                            elapsedMs += 500;
                        }
                    }
                }, 0, 500);
            }

            @Override
            public void onAdCacheSuccess() {
            }

            @Override
            public void onAdCacheFailed() {
            }

            @Override
            public void onAdFailed(int errorCode, String message) {
                AnalyticsEvents.reportCpAd(context, false,
                        "onAdFailed",
                        errorCode,
                        message);

                // A failure after load is handled like onNoAd: it is reported and passed on as
                // onAdFailed.
                if (listener != null) {
                    listener.onAdFailed();
                }
            }

            @Override
            public void onADExposureFailed() {
                // An exposure failure is reported with the fixed code 111 and also ends as
                // onAdFailed for the listener.
                AnalyticsEvents.reportCpAd(context, false,
                        "onADExposureFailed",
                        111,
                        "曝光失败");
                if (listener != null) {
                    listener.onAdFailed();
                }
            }

            @Override
            public void onADExposed() {
                AnalyticsEvents.reportCpAd(context, true, "onADExposed", 0, "");
                // Exposure is the only event that calls listener.onAdShow; the full-screen video
                // path never does.
                if (listener != null) {
                    listener.onAdShow();
                }
                // A null eCPM level is sent as an empty string, and platformname is always empty
                // on this path.
                String ecpm = expressAd.getECPMLevel() != null ? expressAd.getECPMLevel() : "";
                new HttpRequest(context, null, "GET").request(
                                "https://backend.example/earn/xclxx/v1/system/actionShowed?class=10001" +
                                "&channel=" +
                                AppConfig.channel +
                                "&type=" +
                                adType +
                                "&ecpm=" +
                                ecpm +
                                "&tid=" +
                                tid +
                                "&platformname=",
                        null);
            }

            @Override
            public void onAdClick() {
                // Same query as the show report, sent to the click endpoint.
                String ecpm = expressAd.getECPMLevel() != null ? expressAd.getECPMLevel() : "";
                new HttpRequest(context, null, "GET").request(
                                "https://backend.example/earn/xclxx/v1/system/actionClicked?class=10001" +
                                "&channel=" +
                                AppConfig.channel +
                                "&type=" +
                                adType +
                                "&ecpm=" +
                                ecpm +
                                "&tid=" +
                                tid +
                                "&platformname=",
                        null);
            }

            @Override
            public void onAdClose() {

                if (listener != null) {
                    listener.onAdClose();
                }
            }

            @Override
            public void onLpClosed() {
            }

            @Override
            public void onVideoDownloadSuccess() {
            }

            @Override
            public void onVideoDownloadFailed() {
            }
        });

        expressAd.load();
    }

    private static volatile InterstitialAdManager instance = null;

    public static InterstitialAdManager getInstance() {
        if (instance == null) {
            synchronized (InterstitialAdManager.class) {
                if (instance == null) {
                    instance = new InterstitialAdManager();
                }
            }
        }
        return instance;
    }

    private void loadFullScreenVideo() {
        // Clears the shared flag before each full-screen load; nothing in this class sets it back.
        AppConfig.fullScreenVideoFlag = false;
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId)
                .setOrientation(1)
                .build();
        TTAdNative adNative = TTAdManagerHolder.getAdManager().createAdNative(context);

        adNative.loadFullScreenVideoAd(adSlot, new TTAdNative.FullScreenVideoAdListener() {

            @Override
            public void onError(int code, String message) {
                // A load error only notifies the listener. Unlike the express path, nothing is
                // reported to analytics.
                if (listener != null) {
                    listener.onAdFailed();
                }
            }


            @Override
            public void onFullScreenVideoCached() {
            }

            @Override
            public void onFullScreenVideoCached(TTFullScreenVideoAd ad) {
            }

            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                ad.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
                    @Override
                    public void onSkippedVideo() {
                    }

                    @Override
                    public void onAdShow() {

                        // Unlike the express path, platformname is filled in from the mediation
                        // manager's show eCPM.
                        new HttpRequest(context, null, "GET").request(
                                        "https://backend.example/earn/xclxx/v1/system/actionShowed?class=10001" +
                                        "&channel=" +
                                        AppConfig.channel +
                                        "&type=" +
                                        adType +
                                        "&ecpm=" +
                                        ad.getMediationManager().getShowEcpm().getEcpm() +
                                        "&tid=" +
                                        tid +
                                        "&platformname=" +
                                        ad.getMediationManager().getShowEcpm().getSdkName(),
                                null);

                        try {
                            // The same one-time record as in FeedAdLoader, under the Interstitial
                            // keys: a non-empty Bindding value is deleted and replaced by
                            // "network|eCPM|millis".
                            if (!AppUtils.isEmpty(PrefsHelper.getInstance(context).getString("BaiduCustomerInterstitialBindding"))) {
                                PrefsHelper.getInstance(context).delete("BaiduCustomerInterstitialBindding");
                                PrefsHelper.getInstance(context).putString("BaiduCustomerInterstitial", ad.getMediationManager().getShowEcpm().getSdkName() + "|" + ad.getMediationManager().getShowEcpm().getEcpm() + "|" + System.currentTimeMillis());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onAdVideoBarClick() {

                        new HttpRequest(context, null, "GET").request(
                                        "https://backend.example/earn/xclxx/v1/system/actionClicked?class=10001" +
                                        "&channel=" +
                                        AppConfig.channel +
                                        "&type=" +
                                        adType +
                                        "&ecpm=" +
                                        ad.getMediationManager().getShowEcpm().getEcpm() +
                                        "&tid=" +
                                        tid +
                                        "&platformname=" +
                                        ad.getMediationManager().getShowEcpm().getSdkName(),
                                null);
                    }

                    @Override
                    public void onAdClose() {

                        // Closing the video is passed on to the listener; skipping or completing
                        // it is not.
                        if (listener != null) {
                            listener.onAdClose();
                        }
                    }

                    @Override
                    public void onVideoComplete() {
                    }
                });
                // Shown at once on load, with the Context from the latest load call cast to
                // Activity.
                ad.showFullScreenVideoAd((Activity) context);
            }
        });
    }

    /**
     * Each call overwrites context, adType and listener. Callbacks of an earlier load that is
     * still running therefore report to the new listener with the new type.
     */
    public void load(Context context, int adType, final InterstitialListener listener) {

        this.context = context;
        this.adType = adType;
        this.listener = listener;

        new HttpRequest(context, new HttpCallback() {
            @Override
            public void onSuccess(ArrayMap<String, Object> map) {
                if (map.containsKey("aid") && !AppUtils.isEmpty(String.valueOf(map.get("aid")))) {
                    // A reply without tid stores the text "null", because String.valueOf is
                    // applied to the missing value.
                    tid = String.valueOf(map.get("tid"));
                    codeId = String.valueOf(map.get("aid"));
                    // Channel 3 is served by the Baidu express interstitial
                    if (map.containsKey("channel") && Integer.parseInt(String.valueOf(map.get("channel"))) == 3) {
                        loadExpressAd();
                    } else {
                        // A missing channel key, or any channel other than 3, loads the
                        // full-screen video. A non-numeric channel makes parseInt throw inside
                        // this callback.
                        loadFullScreenVideo();
                    }
                } else {
                    // An empty aid is reported with code 222 and ends as a failure for this call's
                    // listener.
                    AnalyticsEvents.reportCpAd(InterstitialAdManager.this.context,
                            false,
                            "onLoadApi",
                            222,
                            "load接口返回aid为空");
                    if (listener != null) {
                        listener.onAdFailed();
                    }
                }
            }

            @Override
            public void onError(ArrayMap<String, Object> map, Context context) {
                // -1 when the reply has no code; that value falls to the default branch.
                int code = -1;
                if (map.containsKey("code")) {
                    code = Integer.parseInt(String.valueOf(map.get("code")));
                }
                switch (code) {
                    // 40303 ends here without any listener callback, so the caller gets neither
                    // onAdFailed nor onAdClose.
                    case 40303:
                        break;
                    case 40304:
                        // 40304 goes to the base HttpCallback handling first and then fails the
                        // listener.
                        super.onError(map, context);
                        if (listener != null) {
                            listener.onAdFailed();
                        }
                        break;
                    default:
                        // Any other code still tries a full-screen video with a fixed code id, and
                        // keeps the tid of an earlier reply.
                        codeId = "YOUR_FULLSCREEN_CODE_ID";
                        loadFullScreenVideo();
                        break;
                }
                // Every error branch, including 40303, is reported with the received code.
                AnalyticsEvents.reportCpAd(InterstitialAdManager.this.context, false,
                        "onLoadApi",
                        code,
                        "load接口报错");
            }
        }, "GET").request("https://backend.example/earn/xclxx/v1/system/actionLoad?minor=2&class=10001&channel=" + AppConfig.channel + "&type=" + adType, null);
    }

    /**
     * The base onAdClose and onAdFailed throw a NullPointerException, so a caller's subclass has
     * to override both. onAdShow may be left as it is.
     */
    public static class InterstitialListener {

        public InterstitialListener() {
        }

        public void onAdClose() {
            throw null;
        }

        public void onAdFailed() {
            throw null;
        }

        public void onAdShow() {
        }
    }

    /**
     * Stops a running readiness poll. An ad whose show was already posted still appears, but an ad
     * not yet ready is never shown and the listener gets no callback for it.
     */
    public void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
