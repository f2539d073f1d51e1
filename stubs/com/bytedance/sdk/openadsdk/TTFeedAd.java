// Stand-in for the ad SDK's feed ad: a plain coloured View; a click is an ad click, a long click the dislike.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.mediation.MediationAdManager;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationExpressRenderListener;

public class TTFeedAd {
    private final Context context;
    private View view;
    private TTAdDislike.DislikeInteractionCallback dislike;
    private MediationExpressRenderListener listener;

    TTFeedAd(Context context) {
        this.context = context;
    }

    public MediationAdManager getMediationManager() {
        // Every ad in this stub returns the same fixed manager, unlike the SDK, where each ad has
        // its own.
        return MediationAdManager.TEST;
    }

    public View getAdView() {
        if (view == null) {
            view = new View(context);
            view.setBackgroundColor(Color.rgb(255, 200, 0));
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) (120 * context.getResources().getDisplayMetrics().density)));
            view.setOnClickListener(v -> {
                if (listener != null) listener.onAdClick();
            });
            view.setOnLongClickListener(v -> {
                if (dislike != null) {
                    dislike.onShow();
                    dislike.onSelected(0, "dislike", false);
                }
                return true;
            });
        }
        return view;
    }

    public void setDislikeCallback(Activity activity, TTAdDislike.DislikeInteractionCallback callback) {
        dislike = callback;
    }

    public void setExpressRenderListener(MediationExpressRenderListener l) {
        listener = l;
    }

    /** Renders on the main looper: render success, then show. */
    public void render() {
        // Rendering here never fails and never calls onRenderFail, unlike the SDK, which can
        // report a render failure.
        TTAdNative.post(0, () -> {
            if (listener == null) return;
            View v = getAdView();
            listener.onRenderSuccess(v, v.getWidth(), v.getHeight(), true);
            listener.onAdShow();
        });
    }

    public void destroy() {
        listener = null;
        dislike = null;
    }
}
