/*
 * Counts down the reward popup's close control. Each tick writes the remaining whole seconds into
 * the channel view of the RewardDialog it was built with. When time runs out, that view becomes a
 * close button. Closing dismisses the dialog, clears AppConfig.rewardShowing and fires the
 * caller's callback. Once the persisted reward count has reached the dialog's limit, closing also
 * resets that count and starts loading an interstitial ad.
 */
package cn.norlelia.wz.view.dialog;

import android.content.Context;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.TextView;

import com.lxx.xchen.R;

import ad.reward.InterstitialAdManager;

import app.common.OuterIdPrefs;

import config.AppConfig;

class CloseCountdownTimer extends CountDownTimer {

    final RewardDialog rewardDialog;
    final Context context;
    final RewardDialog.ActionCallback callback ;


    CloseCountdownTimer(
            RewardDialog rewardDialog,
            long millisInFuture,
            long countDownInterval,
            Context context,
            RewardDialog.ActionCallback callback
    ) {
        super(millisInFuture, countDownInterval);
        this.rewardDialog = rewardDialog;
        this.context = context;
        this.callback = callback;
    }

    /**
     * Runs only after onFinish has attached it, so the popup has stayed up for the full countdown
     * before it can close this way.
     */
    private void onCloseClick(Context context, RewardDialog.ActionCallback callback, View view) {

        // 达到次数上限时重置计数并加载广告
        if (rewardDialog.rewardCount >= rewardDialog.limit) {
            // Both the stored counter and the field are zeroed, because showRewardDialog reloads
            // the count from prefs. For example, with limit 5, the fifth showing makes the count
            // 5, and this close resets it to 0.
            OuterIdPrefs.getInstance().putInt("JILI_REWARD_COUNT", 0);
            rewardDialog.rewardCount = 0;
            // Both listener methods are empty, so the ad load's outcome has no effect on closing,
            // which continues right after the call.
            InterstitialAdManager.getInstance().load(context, 18, new InterstitialAdManager.InterstitialListener() {
                @Override
                public void onAdClose() {
                }

                @Override
                public void onAdFailed() {
                }
            });
        }

        rewardDialog.alertDialog.dismiss();
        AppConfig.rewardShowing = false;
        if(callback != null) callback.onComplete();
    }

    @Override
    public void onFinish() {
        // Clearing the text removes the last "1s" label, so only the close image set as background
        // remains.
        TextView channel = rewardDialog.findView(R.id.channel);
        channel.setText("");
        channel.setBackgroundResource(R.drawable.dialog_close);
        channel.setOnClickListener((view) -> onCloseClick(context, callback, view));
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // The remaining time is just under a whole second. Adding 1000 rounds up, so 2990 shows
        // "3s" and 1990 shows "2s".
        rewardDialog.setHtmlText(R.id.channel, (((millisUntilFinished + 1000) / 1000) + "s"));
    }
}
