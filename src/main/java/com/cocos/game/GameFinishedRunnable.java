/*
 * Starts the trial-app task once per active period: AppConfig.shiwanActive blocks another start
 * until something clears it, then a GET for the task's shiwanid is sent and its answer goes to
 * ShiwanDialogHandler.
 */
package com.cocos.game;

import http.HttpRequest;

import config.AppConfig;

class GameFinishedRunnable implements Runnable {
    final JsCallback jsCallback;

    GameFinishedRunnable(JsCallback jsCallback) {
        this.jsCallback = jsCallback;
    }

    @Override
    public void run() {
        // Only one trial task at a time.
        if (AppConfig.shiwanActive)
            return;
        AppConfig.shiwanActive = true;
        new HttpRequest(jsCallback.mainActivity.mActivity, new ShiwanDialogHandler(jsCallback.mainActivity), "GET").
                request("https://api.game.example/earn/app/v1/system/videoDownIndex?id=" + jsCallback.mainActivity.shiwanid, null);
    }
}
