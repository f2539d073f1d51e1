// Stand-in for the Baidu ad SDK's express interstitial: a plain test ad, answering on the main looper.
package com.baidu.mobads.sdk.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class ExpressInterstitialAd {
    /** Test switches: a nonzero testError makes load answer onNoAd; the user clicks the shown ad. */
    public static int testError;
    public static boolean testClick;

    private final Handler main = new Handler(Looper.getMainLooper());
    private ExpressInterstitialListener listener;
    private boolean loaded;
    private int checks;

    public ExpressInterstitialAd(Context context, String codeId) {
    }

    public void setLoadListener(ExpressInterstitialListener l) {
        listener = l;
    }

    public void load() {
        main.post(() -> {
            if (testError != 0) {
                listener.onNoAd(testError, "test error");
                return;
            }
            loaded = true;
            listener.onADLoaded();
            listener.onAdCacheSuccess();
        });
    }

    /** Ready from the second check after loading on, as an ad still caching would be. */
    public synchronized boolean isReady() {
        return loaded && checks++ > 0;
    }

    /** Shows on the main looper; the user closes it 1 s (main-looper time) later. */
    public void show(Activity activity) {
        main.post(() -> {
            listener.onADExposed();
            if (testClick) listener.onAdClick();
        });
        main.postDelayed(() -> listener.onAdClose(), 1000);
    }

    public String getECPMLevel() {
        return "100";
    }
}
