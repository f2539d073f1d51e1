/*
 * Handles the server reply to a trial-task progress report. It dismisses the task dialog first. If
 * the reply carries "time", it shows the step dialog with that value; otherwise it treats the task
 * as finished, closes the step dialog, resets the shared trial fields and shows the reward dialog
 * with the coin and redbag amounts.
 */
package com.cocos.game;

import http.HttpCallback;

import android.util.ArrayMap;

import cn.norlelia.wz.view.dialog.RewardDialog;

class ShiwanStepCallback extends HttpCallback {
    final ShiwanDownloadTask task;

    ShiwanStepCallback(ShiwanDownloadTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess(ArrayMap<String, Object> data) {
        task.callback.dialog.dismiss();
        if (data.containsKey("time")) {
            task.callback.handler.mainActivity.showshiwanstep(task.callback.handler.mainActivity.parseint(data.get("time")));
        } else {
            // The null check covers replies that arrive when no step dialog was ever shown.
            if (task.callback.handler.mainActivity.shiwanstepdialog != null) {
                task.callback.handler.mainActivity.shiwanstepdialog.dismiss();
                task.callback.handler.mainActivity.shiwanstepdialog = null;
            }
            MainActivity.startUseTime = 0;
            MainActivity.shiwanTicket = "";
            MainActivity.shiWanThreeInsertpackage = "";
            // Float.parseFloat throws NumberFormatException if the redbag value's text is not a
            // number, and in that case the reward dialog is not shown.
            RewardDialog.getInstance().showReward(task.callback.handler.mainActivity.mActivity, 0, task.callback.handler.mainActivity.parseint(data.get("coin")),
                    0.0F,
                    Float.parseFloat(task.callback.handler.mainActivity.tostring(data.get("redbag"))),
                    "", "完成任务", new ShiwanRewardListener(this));
        }
    }
}
