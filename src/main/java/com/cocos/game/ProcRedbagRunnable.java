/*
 * Handles the "procredbag" message on the UI thread using the task entry at index 1. When logged
 * in, the entry's state string decides the outcome: "1" claims the reward by its id, "2" shows a
 * "claim tomorrow" toast, and anything else shows how many more level-clear red bags are needed.
 * When logged out, the login screen opens instead.
 */
package com.cocos.game;

import android.util.ArrayMap;

import cn.norlelia.wz.view.WxLoginActivity;

import app.common.AppUtils;

import config.AppConfig;

class ProcRedbagRunnable implements Runnable {
    final JsCallback jsCallback;

    ProcRedbagRunnable(JsCallback jsCallback) {
        this.jsCallback = jsCallback;
    }

    @Override
    public void run() {
        if (AppConfig.loggedIn) {
            if (jsCallback.mainActivity.tasklist != null) {
                // With fewer than two entries, or a null list, nothing happens and no message is
                // shown.
                if (jsCallback.mainActivity.tasklist.size() > 1) {
                    if ("1".equals(((ArrayMap) jsCallback.mainActivity.tasklist.get(1)).get("state"))) {
                        jsCallback.mainActivity.sendgamerw(jsCallback.mainActivity.parseint(((ArrayMap) jsCallback.mainActivity.tasklist.get(1)).get("id")));
                    } else if ("2".equals(((ArrayMap) jsCallback.mainActivity.tasklist.get(1)).get("state"))) {
                        AppUtils.showToast(jsCallback.mainActivity.mContext, "明天再领");
                    } else {
                        // Remaining count is num minus taskcount. For example, num "10" with
                        // taskcount 7 shows 3, and the result goes negative if taskcount exceeds
                        // num.
                        AppUtils.showToast(jsCallback.mainActivity.mContext, "还需领" + (jsCallback.mainActivity.parseint(((ArrayMap) jsCallback.mainActivity.tasklist.get(1)).get("num")) - jsCallback.mainActivity.taskcount) + "个过关红包");
                    }
                }
            }
        } else {
            jsCallback.mainActivity.startActivity(WxLoginActivity.class);
        }
    }
}
