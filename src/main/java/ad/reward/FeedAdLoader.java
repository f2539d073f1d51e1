/*
 * Loads one TTAdSdk feed ad and places it in a LinearLayout. bindContainer saves the container and
 * posts requestConfig, which turns the container's pixel width into dp and asks the backend which
 * ad code to use. FeedConfigCallback writes codeId and tid back into this loader and calls
 * loadFeedAd. An express ad that loads is added to the container and rendered, and its show and
 * click events are reported to the backend with the eCPM, tid and network name.
 */
package ad.reward;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationExpressRenderListener;

import http.HttpRequest;

import app.common.AnalyticsEvents;
import app.common.AppUtils;

import java.util.List;

import config.AppConfig;
import prefs.PrefsHelper;

/**
 * Shows one feed ad in a container. bindContainer stores the container and defers requestConfig.
 * The config response is handled by FeedConfigCallback, which fills codeId and tid and calls
 * loadFeedAd. Calling bindContainer again rebinds the container and issues a new config request.
 */
public class FeedAdLoader {

    /**
     * Cast to Activity when the dislike callback is set. With any other Context the cast throws
     * and the catch in onFeedAdLoad swallows it, so the ad view stays in the container but render
     * is never called.
     */
    Context context;

    /**
     * Express view width in dp, computed in requestConfig; it stays 0 until a container has been
     * bound and measured.
     */
    private int adWidth = 0;
    private LinearLayout adContainer;
    /**
     * codeId and tid are package-private because FeedConfigCallback writes them before it calls
     * loadFeedAd. tid keeps "0" on the error path, which never sets it, and is sent as it is in
     * the show and click reports.
     */
    String codeId = "";
    private TTFeedAd feedAd;
    String tid = "0";

    public FeedAdLoader(Context context) {
        this.context = context;
    }

    private void requestConfig() {
        float density = context.getResources().getDisplayMetrics().density; // 获取屏幕密度
        // A non-positive density is replaced by 1, so the division below can neither divide by
        // zero nor flip the width's sign.
        if (density <= 0) {
            density = 1;
        }
        // Pixels to dp, rounded half up: a 1080 px container at density 3.0 gives 1080 / 3 + 0.5 =
        // 360.5, cast to 360, and 1081 px at density 2.0 gives 540.5 + 0.5 = 541.
        adWidth = (int) (adContainer.getWidth() / density + 0.5f); // dp转换

        // The same class=10002 and type=22 values are sent again in the show and click reports
        // below; the reply is handled by FeedConfigCallback.
        new HttpRequest(context, new FeedConfigCallback(this), "GET").request("https://backend.example/earn/xclxx/v1/system/actionLoad?minor=2&class=10002&channel=" + AppConfig.channel + "&type=22", null);
    }

    void loadFeedAd() {
        // Requests a single ad whose express view fits adWidth dp; only the first entry of the
        // result is used.
        AdSlot adSlot = new AdSlot.Builder().setCodeId(codeId).setImageAcceptedSize(640, 320).supportRenderControl().setExpressViewAcceptedSize(adWidth, 0).setAdCount(1).build();

        TTAdNative adNative = TTAdManagerHolder.getAdManager().createAdNative(context);

        adNative.loadFeedAd(adSlot, new TTAdNative.FeedAdListener() {
            @Override
            public void onError(int code, String message) {
                AnalyticsEvents.reportXxlAd(context, false, "onError", code, message);
            }

            @Override
            public void onFeedAdLoad(List<TTFeedAd> ads) {
                try {
                    // A null or empty list is reported as a failure and leaves any earlier ad and
                    // the container's contents as they were, since destroy runs only after this
                    // check.
                    if (ads == null || ads.size() == 0) {
                        AnalyticsEvents.reportXxlAd(context, false, "onFeedAdLoad", 111, "广告为空");
                        return;
                    }
                    AnalyticsEvents.reportXxlAd(context, true, "onFeedAdLoad", 0, "");
                    // The ad of an earlier bind is released before it is replaced.
                    destroy();
                    feedAd = ads.get(0);
                    // Only express ads are attached and rendered; a non-express ad is kept in
                    // feedAd, but nothing is shown.
                    if (feedAd.getMediationManager().isExpress()) {
                        View adView = feedAd.getAdView();
                        // The container is cleared only when a view is available, so a null view
                        // leaves the previous children in place.
                        if (adView != null) {
                            adContainer.removeAllViews();
                            adContainer.addView(adView);
                        }
                        feedAd.setDislikeCallback((Activity) context, new TTAdDislike.DislikeInteractionCallback() {
                            @Override
                            public void onSelected(int index, String value, boolean enforce) {
                                // Choosing a dislike reason only empties the container; feedAd
                                // itself is not destroyed here.
                                adContainer.removeAllViews();
                            }

                            @Override
                            public void onCancel() {
                            }

                            @Override
                            public void onShow() {
                            }
                        });
                        feedAd.setExpressRenderListener(new MediationExpressRenderListener() {
                            @Override
                            public void onRenderSuccess(View view, float width, float height, boolean enforce) {
                            }

                            @Override
                            public void onRenderFail(View view, String msg, int code) {
                                AnalyticsEvents.reportXxlAd(context, false, "onRenderFail", code, msg);
                            }

                            @Override
                            public void onAdClick() {
                                // The eCPM and network name are read from the mediation manager
                                // when the click happens, and tid is the value set from the config
                                // reply.
                                new HttpRequest(context, null, "GET").request("https://backend.example/earn/xclxx/v1/system/actionClicked?class=10002&channel=" + AppConfig.channel + "&type=22&ecpm=" + feedAd.getMediationManager().getShowEcpm().getEcpm() + "&tid=" + tid + "&platformname=" + feedAd.getMediationManager().getShowEcpm().getSdkName(), null);
                            }

                            @Override
                            public void onAdShow() {

                                AnalyticsEvents.reportXxlAd(context, true, "onAdShow", 0, "");

                                new HttpRequest(context, null, "GET").request("https://backend.example/earn/xclxx/v1/system/actionShowed?class=10002&channel=" + AppConfig.channel + "&type=22&ecpm=" + feedAd.getMediationManager().getShowEcpm().getEcpm() + "&tid=" + tid + "&platformname=" + feedAd.getMediationManager().getShowEcpm().getSdkName(), null);

                                try {
                                    // A non-empty value under the Bindding key is consumed once:
                                    // the key is deleted and a record "network|eCPM|millis" is
                                    // written under BaiduCustomerNative. Errors here are printed
                                    // and do not undo the show report, which was sent before.
                                    if (!AppUtils.isEmpty(PrefsHelper.getInstance(context).getString("BaiduCustomerNativeBindding"))) {
                                        PrefsHelper.getInstance(context).delete("BaiduCustomerNativeBindding");
                                        PrefsHelper.getInstance(context).putString("BaiduCustomerNative", feedAd.getMediationManager().getShowEcpm().getSdkName() + "|" + feedAd.getMediationManager().getShowEcpm().getEcpm() + "|" + System.currentTimeMillis());
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        // Rendering starts after the dislike and render listeners are attached;
                        // render failures then arrive in onRenderFail.
                        feedAd.render();
                    }
                } catch (Exception e) {
                    // Any exception while attaching or rendering, including a failed Activity
                    // cast, is printed and swallowed.
                    e.printStackTrace();
                }
            }
        });
    }

    public void bindContainer(LinearLayout adContainer) {
        // Does nothing when ads are disabled or the container is null.
        if (AppConfig.adsEnabled && adContainer != null) {
            this.adContainer = adContainer;
            // Posting to the view's queue defers the width read in requestConfig. If it ran before
            // layout, getWidth would return 0 and adWidth would be 0.
            adContainer.post(() -> FeedAdLoader.this.requestConfig());
        }
    }

    public void destroy() {
        // Releases the current ad if one was loaded. The field still points to it afterwards.
        if (feedAd != null) {
            feedAd.destroy();
        }
    }
}
