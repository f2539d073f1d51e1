// Stand-in for the ad SDK's express feed ad render listener.
package com.bytedance.sdk.openadsdk.mediation.ad;

import android.view.View;

public interface MediationExpressRenderListener {
    void onRenderSuccess(View view, float width, float height, boolean enforce);

    void onRenderFail(View view, String msg, int code);

    void onAdClick();

    void onAdShow();
}
