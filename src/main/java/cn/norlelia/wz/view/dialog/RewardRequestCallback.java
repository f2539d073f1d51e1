/*
 * Receives a reward video's result for RewardDialog. It dismisses the current popup and reopens it
 * through showReward with the returned reward and redbag. The reopened popup has no fanbei button,
 * an empty ad zone and tip, and keeps the original callback. A missing key becomes the text
 * "null", and parsing it throws NumberFormatException.
 */
package cn.norlelia.wz.view.dialog;

import android.content.Context;
import android.util.ArrayMap;

import ad.reward.RewardVideoLoader;

class RewardRequestCallback extends RewardVideoLoader.RewardCallback {

    final RewardDialog rewardDialog;
    final Context context;
    final RewardDialog.ActionCallback callback;

    RewardRequestCallback(
            RewardDialog rewardDialog,
            Context context,
            RewardDialog.ActionCallback callback
    ) {
        super();
        this.rewardDialog = rewardDialog;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void onRewardSuccessData(ArrayMap<String, Object> data) {
        rewardDialog.alertDialog.dismiss();
        rewardDialog.showReward(
                context,
                0, Integer.parseInt(String.valueOf(data.get("reward"))),
                0, Float.parseFloat(String.valueOf(data.get("redbag"))),
                "",
                "", callback
        );
    }
}
