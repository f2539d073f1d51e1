/*
 * Handles the response that opens the trial-task dialog. On failure or error, it clears the
 * active-trial flag and resumes the game. On success, it reports an analytics scene event and
 * shows a non-cancelable dialog with the response's coin and coupon amounts. It then wires the btn
 * view to start the task and the close view to tear down trial state; both paths share static
 * fields on MainActivity with ShiwanDownloadTask and ShiwanStepCallback.
 */
package com.cocos.game;

import http.HttpCallback;
import http.HttpRequest;

import android.app.AlertDialog;
import android.content.Context;
import android.util.ArrayMap;
import android.view.View;
import android.view.Window;

import com.lxx.xchen.R;

import app.common.AnalyticsEvents;

import config.AppConfig;

class ShiwanDialogHandler extends HttpCallback {
    final MainActivity mainActivity;

    ShiwanDialogHandler(MainActivity activity) {
        this.mainActivity = activity;
    }

    @Override
    public void onFailure() {
        AppConfig.shiwanActive = false;
        mainActivity.resume();
    }

    @Override
    public void onError(ArrayMap<String, Object> data, Context context) {
        // The base class handles the error data first, then the trial flag is cleared.
        super.onError(data, context);
        AppConfig.shiwanActive = false;
        mainActivity.resume();
    }

    @Override
    public void onSuccess(ArrayMap<String, Object> data) {
        AnalyticsEvents.reportLlxSceneReport(mainActivity, 3, 1);
        AlertDialog dialog = new AlertDialog.Builder(mainActivity.mActivity).create();
        Window window = dialog.getWindow();
        // The layout is set after show, because showing an AlertDialog installs its own content.
        // The findViewById calls below therefore find views from dialog_shiwan.
        dialog.show();
        window.setContentView(R.layout.dialog_shiwan);
        dialog.setCancelable(false);
        // Shows "+" followed by the raw coin value; if the key is missing, string concatenation
        // shows "+null".
        mainActivity.setText(window, R.id.jine, "+" + data.get("coin"));
        mainActivity.setText(window, R.id.tixianquan, "+" + data.get("coupon"));
        mainActivity.setText(window, com.kwad.sdk.R.id.content, "点击下方按钮观看完整广告视频，再下载视频内推荐的APP并注册体验60秒以上，最后回到本页领取奖励。");
        mainActivity.setText(window, R.id.tip, "<font color='#FC0C0C'>注：</font>若无APP下载请重新开始任务");
        window.findViewById(R.id.tip).setVisibility(View.VISIBLE);
        window.findViewById(R.id.start_shiwan).setVisibility(View.VISIBLE);
        window.findViewById(R.id.btn).setOnClickListener(v -> onStartClick(dialog, v));
        window.findViewById(R.id.close).setOnClickListener(v -> onCloseClick(dialog, v));
    }

    private void onStartClick(AlertDialog dialog, View view) {
        AnalyticsEvents.reportLlxSceneReport(mainActivity, 3, 2);
        // Scene step 2 is reported before any check. For shiwanid 31 the permission check is
        // skipped; otherwise a missing permission calls openquanxian and sends no request.
        if (mainActivity.shiwanid != 31 && !mainActivity.hasPermission()) {
            mainActivity.openquanxian();
            return;
        }
        // ShiwanDownloadCallback keeps this handler and the dialog, so later steps can reach the
        // activity through handler and dismiss the dialog through dialog.
        new HttpRequest(mainActivity.mActivity, new ShiwanDownloadCallback(this, dialog), "GET").
                request("https://api.game.example/earn/app/v1/system/videoDown3Start?id=" + mainActivity.shiwanid, null);
    }

    private void onCloseClick(AlertDialog dialog, View view) {
        dialog.dismiss();
        // Unregisters and then nulls the receiver, because unregistering the same receiver twice
        // throws IllegalArgumentException.
        if (mainActivity.shiWanThreeCallReceiver != null) {
            mainActivity.mActivity.unregisterReceiver(mainActivity.shiWanThreeCallReceiver);
            mainActivity.shiWanThreeCallReceiver = null;
        }
        // Clears the shared static start time, ticket and package name, so a later trial does not
        // reuse this one's values.
        MainActivity.startUseTime = 0;
        MainActivity.shiwanTicket = "";
        MainActivity.shiWanThreeInsertpackage = "";
        AppConfig.shiwanActive = false;
        mainActivity.resume();
    }
}
