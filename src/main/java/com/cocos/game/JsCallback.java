/*
 * Receives messages from the script side through JsbBridge and dispatches on the message name; arg
 * is never read. Most UI work is posted with runOnUiThread to one Runnable per message, and each
 * Runnable keeps this callback to reach the activity. "login" is handled inline, and several names
 * such as "music", "sign" and "cash" are accepted and do nothing.
 */
package com.cocos.game;

import cn.norlelia.wz.view.WxLoginActivity;

import com.cocos.lib.JsbBridge;

import config.AppConfig;

import prefs.PrefsHelper;

class JsCallback implements JsbBridge.ICallback {
    final MainActivity mainActivity;

    JsCallback(MainActivity activity) {
        this.mainActivity = activity;
    }

    @Override
    public void onScript(String script, String arg) {
        // script must be non-null, since equals is called on it directly.
        if (script.equals("init")) {
            mainActivity.runOnUiThread(new InitRunnable(this));
        } else if (script.equals("music")) {
        } else if (script.equals("login")) {
            // When logged out, the user is sent to the login screen and the guide stays active.
            // When logged in, "1" is written under the "haspalyguide" key and the guide is
            // stopped.
            if (!AppConfig.loggedIn) {
                mainActivity.startActivity(WxLoginActivity.class);
                return;
            } else {
                PrefsHelper.getInstance(mainActivity.mContext).putString("haspalyguide", "1");
                mainActivity.stopGuide();
            }
        } else if (script.equals("sign") || script.equals("cash") || script.equals("cash_1") || script.equals("rebag")
                || script.equals("phone") || script.equals("myself") || script.equals("bigReward")
                || script.equals("passphone")) {

        } else if (script.equals("tomorrow")) {
            mainActivity.runOnUiThread(new TomorrowRewardRunnable(this));
        } else if (script.equals("procredbag")) {
            mainActivity.runOnUiThread(new ProcRedbagRunnable(this));
        } else if (script.equals("topReward")) {
            mainActivity.runOnUiThread(new TopRewardRunnable(this));
        } else if (script.equals("gameFinished")) {
            mainActivity.runOnUiThread(new GameFinishedRunnable(this));
        }
    }
}
