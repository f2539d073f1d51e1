/*
 * Handles a successful start of a trial download. It keeps the answer's ticket in
 * MainActivity.shiwanTicket, registers a package-added receiver on the activity when none is live,
 * and then loads a reward video whose result goes to ShiwanDownloadTask. The handler supplies the
 * activity, and the dialog is held for that task.
 */
package com.cocos.game;

import http.HttpCallback;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.ArrayMap;

import ad.reward.RewardVideoLoader;

/** Answer to videoDown3Start: keeps the ticket, watches for the installed app, then plays the reward video. */
class ShiwanDownloadCallback extends HttpCallback {
    final ShiwanDialogHandler handler;
    final AlertDialog dialog;

    ShiwanDownloadCallback(ShiwanDialogHandler handler, AlertDialog dialog) {
        this.handler = handler;
        this.dialog = dialog;
    }

    @Override
    public void onSuccess(ArrayMap<String, Object> data) {
        MainActivity main = handler.mainActivity;
        MainActivity.shiwanTicket = main.tostring(data.get("ticket"));
        if (main.shiWanThreeCallReceiver == null) {
            main.shiWanThreeCallReceiver = main.new PackageAddedReceiver();
            IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            // Package-added broadcasts carry package: data, so a filter without this scheme would
            // match none of them.
            filter.addDataScheme("package");
            main.mActivity.registerReceiver(main.shiWanThreeCallReceiver, filter);
        }
        // Video type: id 30 gives 11, id 13 gives 20, and any other id gives 16.
        RewardVideoLoader.getInstance().loadReward(main.mActivity, main.shiwanid == 30 ? 11 : main.shiwanid == 13 ? 20 : 16, "", new ShiwanDownloadTask(this));
    }
}
