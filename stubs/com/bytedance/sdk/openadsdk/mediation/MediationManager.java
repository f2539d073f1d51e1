// Stand-in for the ad SDK's mediation manager: preload keeps the requests it was given.
package com.bytedance.sdk.openadsdk.mediation;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class MediationManager {
    public final List<IMediationPreloadRequestInfo> preloaded = new ArrayList<>();

    public void preload(Activity activity, List<IMediationPreloadRequestInfo> requests, int parallelNum, int requestIntervalS) {
        preloaded.addAll(requests);
    }
}
