// Stand-in for the ad SDK's dislike callback type.
package com.bytedance.sdk.openadsdk;

public interface TTAdDislike {
    interface DislikeInteractionCallback {
        void onSelected(int index, String value, boolean enforce);

        void onCancel();

        void onShow();
    }
}
