package com.cocos.game;

import cn.norlelia.wz.view.dialog.RewardDialog;

import config.AppConfig;

/** Closing the trial task's reward popup ends the task and lets the game go on. */
class ShiwanRewardListener extends RewardDialog.ActionCallback {
    final ShiwanStepCallback stepCallback;

    ShiwanRewardListener(ShiwanStepCallback stepCallback) {
        this.stepCallback = stepCallback;
    }

    @Override
    public void onComplete() {
        AppConfig.shiwanActive = false;
        stepCallback.task.callback.handler.mainActivity.resume();
    }
}
