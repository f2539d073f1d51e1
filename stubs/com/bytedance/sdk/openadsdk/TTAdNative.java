// Stand-in for the ad SDK's loader: every load answers on the main looper with one plain test ad.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.List;

public class TTAdNative {
    /** Test switches: a nonzero testError fails every load; the test ad's user clicks / skips. */
    public static int testError;
    public static boolean testClick, testSkip;
    /** The user closes a shown ad this long (main-looper time) after it shows. */
    static final long CLOSE_MS = 1000;

    private final Context context;

    TTAdNative(Context context) {
        this.context = context;
    }

    static void post(long delayMs, Runnable r) {
        new Handler(Looper.getMainLooper()).postDelayed(r, delayMs);
    }

    public interface FeedAdListener {
        void onError(int code, String message);

        void onFeedAdLoad(List<TTFeedAd> ads);
    }

    public interface FullScreenVideoAdListener {
        void onError(int code, String message);

        void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad);

        void onFullScreenVideoCached();

        void onFullScreenVideoCached(TTFullScreenVideoAd ad);
    }

    public interface RewardVideoAdListener {
        void onError(int code, String message);

        void onRewardVideoAdLoad(TTRewardVideoAd ad);

        void onRewardVideoCached();

        void onRewardVideoCached(TTRewardVideoAd ad);
    }

    /**
     * The slot is ignored in this stub, so any code id or ad count yields one test ad.
     */
    public void loadFeedAd(AdSlot slot, FeedAdListener l) {
        post(0, () -> {
            if (testError != 0) l.onError(testError, "test error");
            else l.onFeedAdLoad(Collections.singletonList(new TTFeedAd(context)));
        });
    }

    public void loadFullScreenVideoAd(AdSlot slot, FullScreenVideoAdListener l) {
        post(0, () -> {
            if (testError != 0) {
                l.onError(testError, "test error");
                return;
            }
            // The load callback and both cached callbacks fire together in one post, with no
            // download wait between them.
            TTFullScreenVideoAd ad = new TTFullScreenVideoAd();
            l.onFullScreenVideoAdLoad(ad);
            l.onFullScreenVideoCached();
            l.onFullScreenVideoCached(ad);
        });
    }

    public void loadRewardVideoAd(AdSlot slot, RewardVideoAdListener l) {
        post(0, () -> {
            if (testError != 0) {
                l.onError(testError, "test error");
                return;
            }
            TTRewardVideoAd ad = new TTRewardVideoAd();
            l.onRewardVideoAdLoad(ad);
            l.onRewardVideoCached();
            l.onRewardVideoCached(ad);
        });
    }
}
