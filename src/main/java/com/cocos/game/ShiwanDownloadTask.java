/*
 * Reward-video callback for the trial task. When the reward is granted, it unregisters the trial
 * broadcast receiver. If no package name is recorded, it asks the user to complete the task;
 * otherwise it computes the usage time and reports it with the ticket, and ShiwanStepCallback
 * handles the reply. It reads the trial state through callback.handler and MainActivity's static
 * fields.
 */
package com.cocos.game;

import ad.reward.RewardVideoLoader;

import http.HttpRequest;

import app.common.AppUtils;

class ShiwanDownloadTask extends RewardVideoLoader.RewardCallback {
    final ShiwanDownloadCallback callback;

    ShiwanDownloadTask(ShiwanDownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onRewardSuccess() {
        if (callback.handler.mainActivity.shiWanThreeCallReceiver != null) {
            callback.handler.mainActivity.mActivity.unregisterReceiver(callback.handler.mainActivity.shiWanThreeCallReceiver);
            callback.handler.mainActivity.shiWanThreeCallReceiver = null;
        }
        // An empty package name means no target app was recorded, so only the toast is shown and
        // no request is sent.
        if (AppUtils.isEmpty(MainActivity.shiWanThreeInsertpackage)) {
            AppUtils.showToast(callback.handler.mainActivity.mActivity, "请按要求完成任务");
        } else {
            long endTime = System.currentTimeMillis();
            // For shiwanid 31, the end time is simply now; for other ids, it comes from getUseTime
            // for the recorded package. For example, startUseTime 1000 with an end of 61000 gives
            // countUserTime 60000.
            if (callback.handler.mainActivity.shiwanid != 31) {
                endTime = callback.handler.mainActivity.getUseTime(MainActivity.shiWanThreeInsertpackage);
            }
            MainActivity.countUserTime = endTime - MainActivity.startUseTime;
            new HttpRequest(callback.handler.mainActivity.mActivity, new ShiwanStepCallback(this)).
                    request("https://api.game.example/earn/app/v1/system/videoDownIndex?id=" + callback.handler.mainActivity.shiwanid + "&ticket=" + MainActivity.shiwanTicket + "&t=" + MainActivity.countUserTime, null);
        }
    }
}
