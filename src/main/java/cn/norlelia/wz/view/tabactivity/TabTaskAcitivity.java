/*
 * Runs a rewards task screen: it fetches a task list, renders one row per task and binds each row
 * to a flow such as opening a screen, opening a returned link, watching a rewarded video, or
 * installing and trying an app for a timed period. The trial flows span ad callbacks,
 * package-added broadcasts, dialog buttons and trips to other apps, so their progress lives in
 * fields, several static, that each step reads and writes in turn. onResume is the hub: it redraws
 * cached data, refreshes from the network, then finishes any pending trial report, whose reply
 * either updates a countdown dialog or grants the reward.
 */
package cn.norlelia.wz.view.tabactivity;

import http.HttpCallback;
import http.HttpRequest;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Process;
import android.provider.Settings;
import android.util.ArrayMap;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.common.AppUtils;
import common.CalendarHelper;

import ad.reward.RewardVideoLoader;

import config.AppConfig;

import cn.norlelia.wz.view.BaseActivity;
import cn.norlelia.wz.view.WxLoginActivity;
import cn.norlelia.wz.view.activity.DetailActivity;
import cn.norlelia.wz.view.activity.SettingPhoneActivity;
import cn.norlelia.wz.view.activity.TiXianNewActivity;
import cn.norlelia.wz.view.activity.WaiMaiActivity;
import cn.norlelia.wz.view.activity.WebDouYinActivity;
import cn.norlelia.wz.view.activity.ZhuanPanActivity;
import cn.norlelia.wz.view.dialog.QianDaoDialog;
import cn.norlelia.wz.view.dialog.RewardDialog;
import cn.norlelia.wz.view.dialog.ShareDialog;

import com.fendasz.moku.planet.entity.MokuOptions;
import com.fendasz.moku.planet.helper.MokuHelper;
import com.lxx.xchen.R;
import com.xlx.speech.voicereadsdk.bean.AdReward;
import com.xlx.speech.voicereadsdk.bean.AdSlot;
import com.xlx.speech.voicereadsdk.entrance.SimpleVoiceAdListener;
import com.xlx.speech.voicereadsdk.entrance.SpeechVoiceSdk;
import com.xlx.speech.voicereadsdk.entrance.VoiceAdLoadListener;

import prefs.PrefsHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Trial state is split between per-instance fields for the install-and-open flow and static fields
 * for the timed-trial flow. The static ones are shared by every instance in the process, so they
 * outlive an instance that is destroyed and recreated.
 */
@SuppressLint("ValidFragment")
public class TabTaskAcitivity extends BaseActivity {

    /**
     * Set when the user leaves for the trial app (launchTaskApp, or onPause while the countdown
     * dialog is up for task 30). reportTaskProgress consumes it at the next onResume and clears it
     * first, so each setting produces at most one report.
     */
    private static boolean pendingProgressReport = false;
    /**
     * Install-and-open flow: becomes true only after the click request returns a ticket.
     * onRewardSuccess claims the reward only when this is set.
     */
    private boolean downloadClicked = false;
    /**
     * Package name recorded by InstallBroadcastReceiver. It is the launch target for
     * launchInstalledApp and the source of the app label in both reward dialogs. It is cleared
     * when the reward is settled or the pending reward is abandoned.
     */
    private String installedPackage = "";
    /**
     * Ticket from the video click request. It is sent with the claim request and cleared right
     * after. While it is non-empty, further video clicks send no new click request.
     */
    private String clickTicket = "";
    /**
     * Set after the installed app is launched. The next onResume clears it and calls
     * finishVideoTask once.
     */
    private boolean appLaunched = false;
    /**
     * Ticket returned when the installed app is launched; finishVideoTask sends it with the end
     * request and does nothing while it is empty.
     */
    private String startTicket = "";

    /**
     * Baseline for the timed trial. For task 31 it is a wall-clock timestamp in ms. For other
     * tasks it is the package's cumulative foreground ms taken from getForegroundTime, so
     * subtracting it from a later reading gives the time used since install. Reset to 0 when a
     * trial ends or is abandoned.
     */
    static long trialStartTime;
    /**
     * Task 31 only: ms already credited from earlier trips to the trial app. reportTaskProgress
     * adds each new trip to it and stores the sum back.
     */
    static long trialElapsed;
    /**
     * Package seen by PackageAddedReceiver during a timed trial. While it is empty, the video
     * reward callback refuses to report and shows a toast.
     */
    static String trialPackage = "";
    /**
     * Non-null only while waiting for the trial app's install broadcast. Each path that ends the
     * wait unregisters it and nulls it, so onDestroy never unregisters it twice.
     */
    PackageAddedReceiver packageReceiver;
    /**
     * At most one countdown dialog exists at a time. showInstallCountdown updates it in place when
     * non-null. onPause only marks a pending report while it is showing.
     */
    AlertDialog countdownDialog;

    /**
     * Sets the status-bar spacer view to the status bar height, so the header starts below the
     * status bar once the bar is made transparent.
     */
    @Override
    protected void onLoadContentView() {
        setContentView(R.layout.fragment_task);

        setStatusBarFullTransparent(false);

        TextView topheight = findViewById(R.id.topheight);
        RelativeLayout.LayoutParams par = (RelativeLayout.LayoutParams) topheight.getLayoutParams();
        par.height = getStatusBarHeight();
        topheight.setLayoutParams(par);

    }

    /**
     * Handles the calendar permission result for any request code. A denial that will no longer
     * prompt switches future taps to the settings screen. A grant syncs reminders and pings the
     * calendar endpoint with no callback. Any exception is printed and swallowed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        try {
            if (!hasCalendarPermission()) {

                // After a denial, a false rationale means the system will not show the prompt
                // again, so the stored "1" makes requestCalendarPermission open the app details
                // settings instead of asking.
                boolean flag = ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]);
                if (!flag) {
                    PrefsHelper.getInstance(mActivity).putString("calendarpre", "1");
                }

            } else {
                syncCalendarReminders();
                HttpRequest request = new HttpRequest(mActivity, null);
                request.request("https://api.rewards.example/earn/app/v1/system/calendarIndex", null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Mirrors a server list of reminders into the device calendar, keyed by event title. It runs
     * only when logged in, with both calendar permissions, and on API levels above M. Each item is
     * deleted, added when absent, or re-added when its reminder falls after the existing event's
     * window.
     */
    private void syncCalendarReminders() {

        if (!AppConfig.loggedIn || !hasCalendarPermission())
            return;

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {

            HttpRequest request = new HttpRequest(mActivity, new HttpCallback() {
                @Override
                public void onSuccess(ArrayMap<String, Object> map) {

                    List mlist = (List) map.get("data");

                    for (int i = 0; i < mlist.size(); i++) {
                        // Items flagged is_del == 1 are removed by title and nothing else is done
                        // for them.
                        int deleted = parseint(((ArrayMap) mlist.get(i)).get("is_del"));

                        if (deleted == 1) {
                            CalendarHelper.deleteEvent(mActivity, tostring(((ArrayMap) mlist.get(i)).get("title")));
                            continue;
                        }

                        long eventTime = CalendarHelper.getEventTime(mActivity, tostring(((ArrayMap) mlist.get(i)).get("title")));

                        // A zero event time from CalendarHelper is treated as no existing event,
                        // so the item is added straight away. Server times are in seconds and
                        // multiplied by 1000 to ms.
                        if (eventTime == 0) {
                            CalendarHelper.addEvent(mActivity, tostring(((ArrayMap) mlist.get(i)).get("title")),
                                    tostring(((ArrayMap) mlist.get(i)).get("description")),
                                    Long.parseLong(tostring(((ArrayMap) mlist.get(i)).get("remindertime"))) * 1000,
                                    Long.parseLong(tostring(((ArrayMap) mlist.get(i)).get("enddate"))) * 1000,
                                    parseint(((ArrayMap) mlist.get(i)).get("previousdate")),
                                    parseint(((ArrayMap) mlist.get(i)).get("is_repeat")));
                            continue;
                        }


                        // For an existing event, a repeating item stretches the event time by 13
                        // days (1,123,200,000 ms). Example: event at T and a reminder at T + 14
                        // days gives T + 13 days < reminder, so the event is added again; a
                        // reminder at T + 10 days is skipped.
                        long reminderTime = Long.parseLong(tostring(((ArrayMap) mlist.get(i)).get("remindertime"))) * 1000;
                        if (parseint(((ArrayMap) mlist.get(i)).get("is_repeat")) == 1) {
                            eventTime += 1000L * 60 * 60 * 24 * 13;
                        }

                        if (reminderTime > eventTime) {
                            CalendarHelper.addEvent(mActivity, tostring(((ArrayMap) mlist.get(i)).get("title")),
                                    tostring(((ArrayMap) mlist.get(i)).get("description")),
                                    Long.parseLong(tostring(((ArrayMap) mlist.get(i)).get("remindertime"))) * 1000,
                                    Long.parseLong(tostring(((ArrayMap) mlist.get(i)).get("enddate"))) * 1000,
                                    parseint(((ArrayMap) mlist.get(i)).get("previousdate")),
                                    parseint(((ArrayMap) mlist.get(i)).get("is_repeat")));
                        }
                    }

                }
            }, "GET");
            request.request("https://api.rewards.example/earn/app/v1/system/calendarIndex", null);

        }

    }

    /**
     * Leaving the screen while the trial countdown dialog shows for task 30 marks a report
     * pending, so returning from the trial app triggers reportTaskProgress from onResume.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (countdownDialog == null)
            return;

        if (taskId == 30) {
            pendingProgressReport = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops row countdowns so their onFinish no longer refreshes the list for a destroyed
        // screen. Then both package receivers are unregistered if still registered.
        for (CountDownTimer t : countdowns) t.cancel();

        if (installReceiver != null) {
            mActivity.unregisterReceiver(installReceiver);
            installReceiver = null;
        }

        if (packageReceiver != null) {
            mActivity.unregisterReceiver(packageReceiver);
            packageReceiver = null;
        }

    }

    /**
     * Both withdraw buttons open the same screen and differ only in the act extra.
     */
    private void openCoinWithdraw(View view) {

        Intent intent = new Intent(mContext, TiXianNewActivity.class);
        intent.putExtra("act", "jinbi");
        startActivity(intent);

    }

    private void openRedPacketWithdraw(View view) {

        Intent intent = new Intent(mContext, TiXianNewActivity.class);
        intent.putExtra("act", "hongbao");
        startActivity(intent);

    }

    private void onCloseClick(View view) {

        finish();
    }

    /**
     * Logged-in users see a detail screen with the act extra "suipian". Others are sent to the
     * login screen.
     */
    private void onTitleClick(View view) {

        if (AppConfig.loggedIn) {
            Intent intent = new Intent(mActivity, DetailActivity.class);
            intent.putExtra("act", "suipian");
            startActivity(intent);
        } else {
            startActivity(WxLoginActivity.class);
        }

    }

    /**
     * Fills the two balance labels from the profile's point and cash_balance values, or with "-"
     * when there is no profile.
     */
    @Override
    protected void setProFile(ArrayMap<String, Object> profile) {

        if (profile != null) {

            setText(R.id.go_tixian, profile.get("point"));
            setText(R.id.go_tixian_hongbao, profile.get("cash_balance"));

        } else {

            setText(R.id.go_tixian, "-");
            setText(R.id.go_tixian_hongbao, "-");

        }

    }

    /**
     * Order matters: cached profile and task data are drawn first so the screen is filled before
     * the network replies. updateuser and refreshTaskList then reload them, and the pending trial
     * steps run last. Several reward dialogs call onResume on completion to redraw after a reward.
     */
    @Override
    public void onResume() {
        super.onResume();

        setProFile(AppConfig.userInfo);

        if (AppConfig.taskData != null) {
            renderTaskList(AppConfig.taskData);
        }

        updateuser();

        refreshTaskList();

        // Clearing appLaunched before calling finishVideoTask makes the end request go out once
        // per launch of the installed app.
        if (appLaunched) {
            appLaunched = false;
            finishVideoTask();
        }

        reportTaskProgress();
    }

    /**
     * Both read and write calendar permissions must be granted; either one alone counts as no
     * permission.
     */
    private boolean hasCalendarPermission() {
        return ContextCompat.checkSelfPermission(mActivity, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Calendar dialog "open" button. The first time (no stored flag) it asks for both permissions
     * with request code 1. After a permanent denial it opens this app's details settings with
     * request code 0, which onActivityResult rechecks. Below the version check it only shows a
     * toast and leaves the dialog open.
     */
    private void requestCalendarPermission(AlertDialog dialog, View view) {

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {

            if (strempty(PrefsHelper.getInstance(mActivity).getString("calendarpre"))) {
                requestPermissions(new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}, 1);
            } else {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", mActivity.getPackageName(), null);
                intent.setData(uri);
                startActivityForResult(intent, 0);
            }

            dialog.dismiss();
        } else {
            AppUtils.showToast(mActivity, "您当前安卓版本较低，无法添加");
        }

    }

    private void onOpenAppClicked(AlertDialog dialog, View view) {
        launchInstalledApp(dialog);
    }

    /**
     * Closing the earned-reward dialog swaps it for the pending-only dialog, passing the budget
     * amounts and the seconds already tried.
     */
    private void dismissAndShowReward(AlertDialog dialog, int coin, int tixian, int time, View view) {
        dialog.dismiss();
        showPendingRewardDialog(coin, tixian, time);
    }

    private void onOpenAppTapped(AlertDialog dialog, View view) {
        launchInstalledApp(dialog);
    }

    /**
     * Abandons the pending reward: the dialog closes and installedPackage is cleared, so later
     * label lookups no longer name that app.
     */
    private void cancelInstallReward(AlertDialog dialog, View view) {
        dialog.dismiss();
        installedPackage = "";
    }

    /**
     * The close and give-up buttons of the countdown dialog do the same thing: drop the dialog and
     * reset the shared trial state, so the next timed trial starts fresh.
     */
    private void closeTrialDialog(View view) {

        countdownDialog.dismiss();
        countdownDialog = null;
        trialStartTime = 0;
        sessionTicket = "";
        trialPackage = "";

    }

    private void cancelTrialDialog(View view) {
        countdownDialog.dismiss();
        countdownDialog = null;
        trialStartTime = 0;
        sessionTicket = "";
        trialPackage = "";
    }

    /**
     * Marks a report pending, then opens the trial app. For task 31 the timer restarts here, so
     * only this trip's wall-clock time is added to trialElapsed when the user returns. Any
     * exception from starting the app shows a toast, but the pending flag stays set.
     */
    private void launchTaskApp(View view) {
        pendingProgressReport = true;

        if (taskId == 31) {
            trialStartTime = System.currentTimeMillis();
        }

        try {
            startActivity(mActivity.getPackageManager().getLaunchIntentForPackage(trialPackage));
        } catch (Exception e) {
            AppUtils.showToast(mActivity, "找不到该APP，请勿卸载");
        }
    }

    /**
     * Non-cancelable dialog: "open" asks for calendar access; both other buttons only dismiss.
     * Nothing is shown once the activity is finishing.
     */
    private void showCalendarPermissionDialog() {
        try {
            if (mActivity.isFinishing())
                return;

            AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
            Window window = alertDialog.getWindow();
            alertDialog.show();
            window.setContentView(R.layout.dialog_calendar);
            alertDialog.setCancelable(false);

            window.findViewById(R.id.open).setOnClickListener((view) -> requestCalendarPermission(alertDialog, view));
            window.findViewById(R.id.close).setOnClickListener((view) -> dismissCalendarDialog(alertDialog, view));
            window.findViewById(R.id.channel).setOnClickListener((view) -> dismissCalendarChannel(alertDialog, view));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Install-and-open flow for task 27. It resets the flow's flags, loads a rewarded video, and
     * on an ad click gets a click ticket and starts listening for installs. When the video
     * rewards, it claims with that ticket. The request at the end fires in parallel with the ad
     * load, and its reply is ignored.
     */
    private void startInstallTask(AlertDialog dialog) {
        downloadClicked = false;
        clickTicket = "";
        installedPackage = "";

        RewardVideoLoader.getInstance().loadReward(mActivity, 25, "", new RewardVideoLoader.RewardCallback() {
            @Override
            public void onVideoClick() {

                // Ad clicks can repeat; once a click ticket is held, further clicks send no
                // request.
                if (strempty(clickTicket)) {

                    HttpRequest request = new HttpRequest(mActivity, new HttpCallback() {
                        @Override
                        public void onSuccess(ArrayMap<String, Object> map) {
                            clickTicket = tostring(map.get("ticket"));
                            downloadClicked = true;

                            // The install receiver is registered only after the click is
                            // acknowledged, and only if one is not already registered.
                            if (installReceiver == null) {
                                installReceiver = new InstallBroadcastReceiver();
                                IntentFilter filter = new IntentFilter();
                                filter.addAction(Intent.ACTION_PACKAGE_ADDED);
                                filter.addDataScheme("package");
                                mActivity.registerReceiver(installReceiver, filter);
                            }

                        }
                    }, "GET");
                    request.request("https://api.rewards.example/api/v2/videodown2/click?id=" + 27, null);

                }

            }

            @Override
            public void onRewardSuccess() {

                // Watching without an acknowledged click earns nothing but a toast. With one, the
                // install receiver is dropped before claiming, so a later install no longer
                // changes installedPackage.
                if (downloadClicked) {
                    downloadClicked = false;

                    if (installReceiver != null) {
                        mActivity.unregisterReceiver(installReceiver);
                        installReceiver = null;
                    }

                    HttpRequest request = new HttpRequest(mActivity, new HttpCallback() {
                        @Override
                        public void onSuccess(ArrayMap<String, Object> map) {
                            dialog.dismiss();

                            // A reply without budget_coin is a settled reward: it is shown at once
                            // and the flow forgets the app. A reply with budget_coin also carries
                            // a staged amount that needs the app opened, which
                            // showVideoRewardDialog offers.
                            if (!map.containsKey("budget_coin")) {

                                installedPackage = "";

                                RewardDialog.getInstance().showReward(mActivity, 0, parseint(map.get("coin")), 0, 0, "", "完成任务", new RewardDialog.ActionCallback() {
                                    @Override
                                    public void onComplete() {
                                        onResume();
                                    }
                                });
                            } else {
                                showVideoRewardDialog(parseint(map.get("coin")), parseint(map.get("coupon")), parseint(map.get("budget_coin")), parseint(map.get("budget_coupon")), parseint(map.get("time")));
                            }

                        }
                    });

                    request.request("https://api.rewards.example/api/v2/videodown2/index", "id=" + 27 + "&ticket=" + clickTicket);
                    // The body string is built before this line runs, so clearing the ticket here
                    // cannot affect the request just sent. It also stops the ticket from being
                    // reused.
                    clickTicket = "";
                } else {
                    AppUtils.showToast(mActivity, "请按要求完成任务");
                }

            }
        });

        HttpRequest request = new HttpRequest(mActivity, null, "GET");
        request.request("https://api.rewards.example/api/v2/videodown2/index?id=" + 27, null);

    }

    /**
     * Shows or updates the timed-trial instruction dialog. The label comes from the installed
     * trial package, or a fallback text when that package is not found. The remaining seconds are
     * 60 minus the server's elapsed seconds: time 25 gives "35". Task 30 asks the user to open the
     * app; other tasks add "tap below".
     */
    final void showInstallCountdown(int time) {
        String packageName;
        String message;

        try {
            PackageManager packageManager = mActivity.getPackageManager();
            ApplicationInfo appInfo = packageManager.getApplicationInfo(trialPackage, PackageManager.GET_META_DATA);
            packageName = packageManager.getApplicationLabel(appInfo).toString();
        } catch (PackageManager.NameNotFoundException e) {
            packageName = "刚才下载的APP";
        }

        int countdown = 60 - time;

        if (taskId == 30) {
            message = "1、打开<b>“" + packageName + "”</b>并注册<br/>2、完成注册后体验<font color='#f32626'>" + countdown + "秒</font>";
        } else {
            message = "1、点击下方按钮打开<b>“" + packageName + "”</b><br/>2、完成注册后体验<font color='#f32626'>" + countdown + "秒</font>";
        }

        // An existing dialog gets only its step text replaced, so repeated progress replies update
        // the same dialog rather than stacking new ones.
        if (countdownDialog != null) {
            setText(countdownDialog.getWindow(), R.id.step, message);
        } else {

            if (mActivity.isFinishing())
                return;

            countdownDialog = new AlertDialog.Builder(mActivity).create();
            Window window = countdownDialog.getWindow();
            countdownDialog.show();
            window.setContentView(R.layout.dialog_shiwan);
            countdownDialog.setCancelable(false);

            setText(window, R.id.title, "还差一步◎即可领奖");
            setText(window, R.id.btn, "前往注册并体验");
            setText(window, R.id.channel, "放弃奖励");
            setText(window, R.id.step, message);

            window.findViewById(R.id.shiwan_step).setVisibility(View.VISIBLE);
            // The main button returns the user to the trial app through launchTaskApp; both other
            // buttons end the trial.
            window.findViewById(R.id.btn).setOnClickListener((view) -> launchTaskApp(view));
            window.findViewById(R.id.channel).setOnClickListener((view) -> cancelTrialDialog(view));
            window.findViewById(R.id.close).setOnClickListener((view) -> closeTrialDialog(view));
            window.findViewById(R.id.channel).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reward dialog after the video claim in the install-and-open flow. coin and tixian are what
     * was just earned, coin2 and tixian2 are still pending, and time is seconds tried. The button
     * opens the installed app to earn the rest. Closing switches to showPendingRewardDialog with
     * the pending amounts.
     */
    private void showVideoRewardDialog(int coin, int tixian, int coin2, int tixian2, int time) {

        if (mActivity.isFinishing())
            return;

        AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
        Window window = alertDialog.getWindow();
        alertDialog.show();
        window.setContentView(R.layout.dialog_video_shiwan_two);
        alertDialog.setCancelable(false);

        setText(window, R.id.jinbi, "+" + coin);
        setText(window, R.id.tixianquan, "+" + tixian);
        setText(window, R.id.jinbi_tag, "金币:" + coin2);
        setText(window, R.id.tixianquan_tag, "提现券:" + tixian2);
        setText(window, R.id.time, "已试玩" + time + "秒");

        String desc = "<b>领取说明：</b>点击下方按钮打开“<b><font color='#1B4CCD'>" +
                getAppLabel(installedPackage) + "</font></b>”<b>试玩60秒</b>以上，即可获得该奖励。";

        setText(window, R.id.desc, desc);

        window.findViewById(R.id.btn).setOnClickListener((view) -> onOpenAppClicked(alertDialog, view));
        window.findViewById(R.id.close).setOnClickListener((view) -> dismissAndShowReward(alertDialog, coin2, tixian2, time, view));

    }

    /**
     * Same layout as showVideoRewardDialog, but the earned-value block is hidden and the title
     * shows pending. The button opens the installed app; closing abandons the pending reward.
     */
    private void showPendingRewardDialog(int coin, int tixian, int time) {

        if (mActivity.isFinishing())
            return;

        AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
        Window window = alertDialog.getWindow();
        alertDialog.show();
        window.setContentView(R.layout.dialog_video_shiwan_two);
        alertDialog.setCancelable(false);

        window.findViewById(R.id.jl_value).setVisibility(View.GONE);
        window.findViewById(R.id.line_tag_img).setVisibility(View.GONE);
        setText(window, R.id.title, "待领奖励");
        setText(window, R.id.jinbi_tag, "金币:" + coin);
        setText(window, R.id.tixianquan_tag, "提现券:" + tixian);
        setText(window, R.id.time, "已试玩" + time + "秒");
        setText(window, R.id.desc, "<b>领取说明：</b>点击下方按钮打开“<b><font color='#1B4CCD'>" + getAppLabel(installedPackage) + "</font></b>”<b>试玩60秒</b>以上，即可获得该奖励。");

        window.findViewById(R.id.btn).setOnClickListener((view) -> onOpenAppTapped(alertDialog, view));
        window.findViewById(R.id.close).setOnClickListener((view) -> cancelInstallReward(alertDialog, view));
    }

    /**
     * Returns the app label for a package, or the fixed fallback text when the package manager
     * does not know it.
     */
    public String getAppLabel(String packageName) {
        PackageManager packageManager = mActivity.getPackageManager();
        ApplicationInfo appInfo = null;
        String label = "刚才下载的APP";

        try {
            appInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            label = packageManager.getApplicationLabel(appInfo).toString();
        } catch (PackageManager.NameNotFoundException e) {
        }

        return label;
    }

    /**
     * Usage-access check for foreground-time measurement. On KitKat and below the mode is
     * hard-coded to 0, which equals MODE_ALLOWED, so the check passes there.
     */
    final boolean hasUsageStatsPermission() {
        AppOpsManager appOpsManager = (AppOpsManager) mActivity.getSystemService(Activity.APP_OPS_SERVICE);
        int mode = Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT ? appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), mActivity.getPackageName()) : 0;
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * Total foreground ms for one package, aggregated over the last month up to now. It returns 0
     * when the package has no entry. The timed trials use differences of this value, taken at
     * install and at return, as the time played.
     */
    final long getForegroundTime(String packageName) {
        long totalTimeInForeground = 0;

        Calendar calendar = Calendar.getInstance();
        long endTime = calendar.getTimeInMillis();

        calendar.add(Calendar.MONTH, -1);
        long startTime = calendar.getTimeInMillis();

        UsageStatsManager usageStatsManager = (UsageStatsManager) mActivity.getSystemService(Context.USAGE_STATS_SERVICE);
        Map<String, UsageStats> stats = usageStatsManager.queryAndAggregateUsageStats(startTime, endTime);

        Set<String> keys = stats.keySet();
        // Scans every key for an exact match; the result is the same as looking up the package
        // directly.
        for (String key : keys) {
            if (key.equals(packageName)) {
                UsageStats usageStats = stats.get(key);
                if (usageStats != null) {
                    totalTimeInForeground = usageStats.getTotalTimeInForeground();
                }
            }
        }

        return totalTimeInForeground;
    }

    /**
     * Explains how to grant usage access, with steps naming this app by its app_name string. "Open
     * now" jumps to the usage-access settings list; both other buttons only dismiss.
     */
    final void showUsagePermissionDialog() {

        if (mActivity.isFinishing())
            return;

        AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
        Window window = alertDialog.getWindow();
        alertDialog.show();
        window.setContentView(R.layout.dialog_shiwan);
        alertDialog.setCancelable(false);

        setText(window, R.id.title, "开启系统权限");
        setText(window, R.id.btn, "立即开启");
        setText(window, R.id.open_quanxian,
                "1、在列表中找到<b>“" + getString(com.qq.e.R.string.app_name) + "”</b><br/>" +
                        "2、开启<b>允许查看使用情况</b>访问权限<br/>" +
                        "3、返回本APP完成任务");

        window.findViewById(R.id.open_quanxian).setVisibility(View.VISIBLE);
        window.findViewById(R.id.btn).setOnClickListener((view) -> openUsageSettings(alertDialog, view));
        window.findViewById(R.id.channel).setOnClickListener((view) -> dismissPermissionChannel(alertDialog, view));
        window.findViewById(R.id.channel).setVisibility(View.VISIBLE);

        window.findViewById(R.id.close).setOnClickListener((view) -> dismissPermissionDialog(alertDialog, view));

    }

    private void openUsageSettings(AlertDialog dialog, View view) {
        startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
        dialog.dismiss();
    }

    /**
     * Opens the installed app, marks it launched, and asks the server for a start ticket; the
     * dialog closes only when that ticket arrives. Any exception from starting the app shows a
     * toast before anything is marked.
     */
    private void launchInstalledApp(AlertDialog dialog) {

        try {
            startActivity(mActivity.getPackageManager().getLaunchIntentForPackage(installedPackage));

            appLaunched = true;

            HttpRequest request = new HttpRequest(mActivity, new HttpCallback() {
                @Override
                public void onSuccess(ArrayMap<String, Object> map) {
                    startTicket = tostring(map.get("ticket"));
                    dialog.dismiss();
                }
            }, "GET");
            request.request("https://api.rewards.example/api/v2/videodown2/start?id=" + 27, null);

        } catch (Exception e) {
            AppUtils.showToast(mActivity, "找不到该APP，请勿卸载");
        }

    }

    /**
     * Sends the end request with the start ticket when the user returns from the installed app. A
     * reply without budget_coin pays out and forgets the app. A reply with budget_coin shows the
     * pending dialog again with the updated amounts and time.
     */
    private void finishVideoTask() {

        if (strempty(startTicket))
            return;

        HttpRequest request = new HttpRequest(mActivity, new HttpCallback() {
            @Override
            public void onSuccess(ArrayMap<String, Object> map) {

                if (!map.containsKey("budget_coin")) {
                    installedPackage = "";
                    RewardDialog.getInstance().showReward(mActivity, 0, parseint(map.get("coin")), 0, 0, "", "完成任务", new RewardDialog.ActionCallback() {
                        @Override
                        public void onComplete() {
                            onResume();
                        }
                    });
                } else {
                    showPendingRewardDialog(parseint(map.get("budget_coin")), parseint(map.get("budget_coupon")), parseint(map.get("time")));
                }

            }
        });
        request.request("https://api.rewards.example/api/v2/videodown2/end", "id=" + 27 + "&ticket=" + startTicket);

    }

    /**
     * Reports timed-trial progress once per pending flag and either updates the countdown or pays
     * out. Example for task 31: an earlier trip left trialElapsed at 20,000. launchTaskApp
     * restarts the timer, and the user returns 15,000 ms later, so 35,000 is sent and stored. For
     * other tasks the value is current foreground time minus the value recorded at install.
     */
    private void reportTaskProgress() {

        if (!pendingProgressReport)
            return;

        pendingProgressReport = false;

        long endTime;
        if (taskId == 31) {
            endTime = System.currentTimeMillis();
        } else {
            endTime = getForegroundTime(trialPackage);
        }

        long elapsed = endTime - trialStartTime;
        if (taskId == 31) {
            elapsed += trialElapsed;
            trialElapsed = elapsed;
        }

        HttpRequest request = new HttpRequest(mActivity, new HttpCallback() {
            @Override
            public void onSuccess(ArrayMap<String, Object> map) {

                // A time field means the trial is still short of the requirement, so the countdown
                // is refreshed. Without one, the trial is done: the dialog goes, shared state
                // resets, and coin and redbag are shown.
                if (map.containsKey("time")) {

                    showInstallCountdown(parseint(map.get("time")));

                } else {

                    if (countdownDialog != null) {
                        countdownDialog.dismiss();
                        countdownDialog = null;
                    }

                    trialStartTime = 0;
                    sessionTicket = "";
                    trialPackage = "";

                    RewardDialog.getInstance().showReward(mActivity, 0, parseint(map.get("coin")), 0, Float.parseFloat(tostring(map.get("redbag"))), "", "完成任务", new RewardDialog.ActionCallback() {
                        @Override
                        public void onComplete() {
                            onResume();
                        }
                    });
                }

            }
        });

        // t is in ms, while the time field read from the reply is treated as seconds by
        // showInstallCountdown.
        request.request("https://api.rewards.example/earn/app/v1/system/videoDownIndex?id=" + taskId + "&ticket=" + sessionTicket + "&t=" + elapsed, null);
    }

    /**
     * Ticket for the current timed trial, static like the other trial fields. It goes with every
     * progress report and is cleared whenever the trial ends or is abandoned.
     */
    static String sessionTicket = "";
    private InstallBroadcastReceiver installReceiver;
    /**
     * Timers created by the current render. They are cancelled on every re-render and in
     * onDestroy.
     */
    private final List<CountDownTimer> countdowns = new ArrayList<>();
    /**
     * The timed trial in progress (30 or 31), set only by startTaskById. It picks wall clock
     * versus usage stats for timing, the countdown wording, and the onPause behaviour.
     */
    int taskId = 0;
    /**
     * Task id requested via intent or check-in result. The async callbacks in onLoad and
     * onActivityResult read this field when the reply arrives, not the value at request time.
     */
    int pendingTaskId;
    /**
     * Starts timed trial 30 or 31: it fetches the task info and shows an intro dialog with its
     * coin and redbag. The start button gets a session ticket, listens for an install, and plays a
     * rewarded video. When the video rewards, it reports the time played; the reply is handled the
     * same way as in reportTaskProgress.
     */
    private void startTaskById(int tId) {
        taskId = tId;
        HttpRequest request = new HttpRequest(mActivity, new HttpCallback() {

            private void onStartTaskClick(AlertDialog dialog, View view) {
                // Task 31 times by wall clock and needs no usage access. Other tasks need usage
                // access first; without it the permission dialog is shown and nothing starts.
                if (taskId == 31 || hasUsageStatsPermission()) {
                    new HttpRequest(mActivity, new HttpCallback() {
                        @Override
                        public void onSuccess(ArrayMap<String, Object> map) {
                            sessionTicket = tostring(map.get("ticket"));

                            // Watch for the app installed from the ad
                            if (packageReceiver == null) {
                                packageReceiver = new PackageAddedReceiver();
                                IntentFilter filter = new IntentFilter();
                                filter.addAction(Intent.ACTION_PACKAGE_ADDED);
                                filter.addDataScheme("package");
                                mActivity.registerReceiver(packageReceiver, filter);
                            }

                            // Ad slot by task: 30 uses 11, 13 uses 20, anything else (including
                            // 31) uses 16.
                            RewardVideoLoader.getInstance().loadReward(mActivity, taskId == 30 ? 11 : taskId == 13 ? 20 : 16, "", new RewardVideoLoader.RewardCallback() {

                                @Override
                                public void onRewardSuccess() {

                                    // Once the video has rewarded, installs are no longer watched.
                                    // The report needs trialPackage, which is set only if an
                                    // install broadcast arrived while the receiver was registered.
                                    if (packageReceiver != null) {
                                        mActivity.unregisterReceiver(packageReceiver);
                                        packageReceiver = null;
                                    }

                                    if (strempty(trialPackage)) {
                                        AppUtils.showToast(mActivity, "请按要求完成任务");
                                        return;
                                    }

                                    // First report of the trial. For task 31 it is ms since
                                    // install; otherwise it is foreground ms gained since install.
                                    // It is stored in trialElapsed, which later task 31 reports
                                    // add onto.
                                    long elapsed;
                                    if (taskId == 31) {
                                        elapsed = System.currentTimeMillis() - trialStartTime;
                                    } else {
                                        elapsed = getForegroundTime(trialPackage) - trialStartTime;
                                    }
                                    trialElapsed = elapsed;

                                    HttpRequest request = new HttpRequest(mActivity, new HttpCallback() {
                                        @Override
                                        public void onSuccess(ArrayMap<String, Object> map) {

                                            dialog.dismiss();

                                            if (map.containsKey("time")) {
                                                showInstallCountdown(parseint(map.get("time")));
                                                return;
                                            }

                                            if (countdownDialog != null) {
                                                countdownDialog.dismiss();
                                                countdownDialog = null;
                                            }

                                            trialStartTime = 0;
                                            sessionTicket = "";
                                            trialPackage = "";

                                            RewardDialog.getInstance().showReward(mActivity, 0, parseint(map.get("coin")), 0, Float.parseFloat(tostring(map.get("redbag"))), "", "完成任务", new RewardDialog.ActionCallback() {
                                                @Override
                                                public void onComplete() {
                                                    onResume();
                                                }
                                            });
                                        }
                                    });
                                    request.request("https://api.rewards.example/earn/app/v1/system/videoDownIndex?id=" + taskId + "&ticket=" + sessionTicket + "&t=" + elapsed, null);
                                }
                            });
                        }
                    }, "GET").request("https://api.rewards.example/earn/app/v1/system/videoDown3Start?id=" + taskId, null);

                } else {
                    showUsagePermissionDialog();
                }

            }

            // Intro dialog close: stops watching installs and resets the shared trial state so
            // nothing from this attempt carries over.
            private void onCancelTaskClick(AlertDialog dialog, View view) {
                dialog.dismiss();

                if (packageReceiver != null) {
                    mActivity.unregisterReceiver(packageReceiver);
                    packageReceiver = null;
                }

                trialStartTime = 0;
                sessionTicket = "";
                trialPackage = "";
            }

            // The intro dialog uses coin and redbag from the index reply. Its button runs
            // onStartTaskClick and its close runs onCancelTaskClick.
            @Override
            public void onSuccess(ArrayMap<String, Object> map) {
                AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                Window window = alertDialog.getWindow();
                alertDialog.show();
                window.setContentView(R.layout.dialog_shiwan);
                alertDialog.setCancelable(false);

                setText(window, R.id.jine, "+" + map.get("coin"));
                setText(window, R.id.tixianquan, "+" + map.get("redbag"));
                setText(window, R.id.content, "点击下方按钮观看完整广告视频，再下载视频内推荐的APP并注册体验60秒以上，最后回到本页领取奖励。");
                setText(window, R.id.tip, "<font color='#FC0C0C'>注：</font>若无APP下载请重新开始任务");
                window.findViewById(R.id.tip).setVisibility(View.VISIBLE);
                window.findViewById(R.id.start_shiwan).setVisibility(View.VISIBLE);
                window.findViewById(R.id.btn).setOnClickListener((view1) -> onStartTaskClick(alertDialog, view1));
                window.findViewById(R.id.close).setOnClickListener((view1) -> onCancelTaskClick(alertDialog, view1));
            }
        }, "GET");
        request.request("https://api.rewards.example/earn/app/v1/system/videoDownIndex?id=" + taskId, null);
    }

    /**
     * Entry to the install-and-open flow: it fetches task 27's coin and coupon for the intro
     * dialog. The main button hands that dialog to startInstallTask, which dismisses it when the
     * claim succeeds; the other buttons only dismiss.
     */
    private void showVideoTrialDialog() {
        HttpRequest request = new HttpRequest(mActivity, new HttpCallback() {
            private void startInstallClick(AlertDialog dialog, View view) {
                startInstallTask(dialog);
            }

            private void dismissChannelClick(AlertDialog dialog, View view) {
                dialog.dismiss();
            }

            private void dismissCloseClick(AlertDialog dialog, View view) {
                dialog.dismiss();
            }

            @Override
            public void onSuccess(ArrayMap<String, Object> map) {
                AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                Window window = alertDialog.getWindow();
                alertDialog.show();
                window.setContentView(R.layout.dialog_video_shiwan);
                alertDialog.setCancelable(false);
                setText(window, R.id.jine, "+" + map.get("coin"));
                setText(window, R.id.tixianquan, "+" + map.get("coupon"));

                window.findViewById(R.id.btn).setOnClickListener((view) -> startInstallClick(alertDialog, view));
                window.findViewById(R.id.channel).setOnClickListener((view) -> dismissChannelClick(alertDialog, view));
                window.findViewById(R.id.close).setOnClickListener((view) -> dismissCloseClick(alertDialog, view));
            }
        }, "GET");
        request.request("https://api.rewards.example/api/v2/videodown2/index?id=" + 27, null);
    }

    /**
     * Opens the screenshot-task SDK screen with the user's uuid, a device id and title-bar
     * colours. It expects a loaded profile; any exception, including a missing profile, is printed
     * and nothing opens.
     */
    private void startScreenshotTask() {
        try {
            MokuOptions options = new MokuOptions();
            options.putString("userId", tostring(AppConfig.userInfo.get("uuid")));
            options.putString("appId", "");
            options.putString("appSecret", "");
            // The oaid is sent when present; otherwise the imei is sent under its own key.
            if (!strempty(AppConfig.oaid))
                options.putString("oaid", AppConfig.oaid);
            else
                options.putString("imei", AppConfig.imei);
            options.putInteger("cutInType", 0);
            options.putString("titleText", "截图任务");
            options.putString("titleColor", "#1B4CCD");
            options.putString("statusBarColor", "#1B4CCD");
            options.putString("titleBackColor", "#ffffff");
            options.putString("titleTextColor", "#ffffff");

            MokuHelper.startSdk(mActivity, options);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startScreenshotTaskClick(View view) {
        startScreenshotTask();
    }

    private void requestVoiceTask(View view) {
        requestVoiceAd();
    }

    private void openDouyinWeb(View view) {
        startActivity(WebDouYinActivity.class);
    }

    private void openTakeoutActivity(View view) {
        startActivity(WaiMaiActivity.class);
    }

    /**
     * Asks the server for a link and opens it with a view intent in a new task. If parsing or
     * starting fails, a toast asks the user to install the target app.
     */
    private void requestAlipayTask(View view) {
        HttpRequest request = new HttpRequest(mActivity, new HttpCallback() {
            @Override
            public void onSuccess(ArrayMap<String, Object> data) {
                try {
                    Uri uri = Uri.parse(tostring(data.get("url")));
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                    AppUtils.showToast(mActivity, "请先安装支付宝App");
                }
            }
        }, "GET");
        request.request("https://api.rewards.example/api/v2/zhuan/aliaaa", null);
    }

    /**
     * Same pattern as requestAlipayTask with a different endpoint and toast text.
     */
    private void requestMeituanTask(View view) {
        HttpRequest request = new HttpRequest(mActivity, new HttpCallback() {
            @Override
            public void onSuccess(ArrayMap<String, Object> arrayMap) {
                try {
                    Uri uri = Uri.parse(tostring(arrayMap.get("url")));
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                    AppUtils.showToast(mActivity, "请先安装美团App");
                }
            }
        }, "GET");
        request.request("https://api.rewards.example/api/v2/zhuan/mt", null);
    }

    /**
     * Opens the detail screen with the act extra "kankan"; openWatchDetailClick below does the
     * same from rows in other states.
     */
    private void openWatchDetail(View view) {
        Intent detail = new Intent(mActivity, DetailActivity.class);
        detail.putExtra("act", "kankan");
        startActivity(detail);
    }

    private void openShareSheetClick(View view) {
        startActivity(new Intent(mActivity, ShareDialog.class));
    }

    private void openWheelClick(View view) {
        startActivity(new Intent(mActivity, ZhuanPanActivity.class));
    }

    private void openDouyinClick(View view) {
        startActivity(WebDouYinActivity.class);
    }

    /**
     * Behaves like requestAlipayTask; it is bound by bindDefaultTaskClick for rows not in state 0
     * or 1.
     */
    private void requestAlipayClick(View view) {
        HttpRequest request = new HttpRequest(mActivity, new HttpCallback() {
            @Override
            public void onSuccess(ArrayMap<String, Object> data) {
                try {
                    Uri uri = Uri.parse(tostring(data.get("url")));
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                    AppUtils.showToast(mActivity, "请先安装支付宝App");
                }
            }
        }, "GET");
        request.request("https://api.rewards.example/api/v2/zhuan/aliaaa", null);
    }

    private void requestMeituanClick(View view) {
        HttpRequest request = new HttpRequest(mActivity, new HttpCallback() {
            @Override
            public void onSuccess(ArrayMap<String, Object> arrayMap) {
                try {
                    Uri uri = Uri.parse(tostring(arrayMap.get("url")));
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                    AppUtils.showToast(mActivity, "请先安装美团App");
                }
            }
        }, "GET");
        request.request("https://api.rewards.example/api/v2/zhuan/mt", null);
    }

    private void openWatchDetailClick(View view) {
        Intent detail = new Intent(mActivity, DetailActivity.class);
        detail.putExtra("act", "kankan");
        startActivity(detail);
    }

    /**
     * The check-in screen is started for result 69. onActivityResult can then receive a task id
     * from it and start that task.
     */
    private void openCheckInClickImpl(View v) {
        if (AppConfig.loggedIn) {
            startActivityForResult(new Intent(mContext, QianDaoDialog.class), 69);
        } else {
            startActivity(WxLoginActivity.class);
        }
    }

    /**
     * Row tap for a state-1 task whose wait is over: it claims the reward for that task id.
     */
    private void claimSpinRewardClick(int index, View v) {
        claimSpinReward(index);
    }

    /**
     * Claims a finished task. On success it reloads user and list, then shows a reward dialog with
     * the reply's double flag, coin, redbag and ticket. A redbag that does not parse as a float
     * throws inside the callback.
     */
    private void claimSpinReward(int id) {
        HttpRequest request = new HttpRequest(mActivity, new HttpCallback() {
            @Override
            public void onSuccess(ArrayMap<String, Object> map) {
                updateuser();

                refreshTaskList();

                RewardDialog.getInstance().showReward(mActivity, parseint(map.get("double")), parseint(map.get("coin")), 0, Float.parseFloat(tostring(map.get("redbag"))), tostring(map.get("ticket")), "完成任务", new RewardDialog.ActionCallback() {
                    @Override
                    public void onComplete() {
                        onResume();
                    }
                });
            }
        });
        request.request("https://api.rewards.example/earn/app/v1/system/zhuanDone", "id=" + id);
    }

    private void onEmptyClick(View view) {
    }

    /**
     * Two-step claim: the first reply's ticket is passed to a rewarded video. When the video
     * reports its reward, the dialog combines the first reply's double flag with the reward's
     * amount and redbag.
     */
    private void claimZhuanVideo(View view) {
        HttpRequest claim = new HttpRequest(mActivity, new HttpCallback() {
            @Override
            public void onSuccess(ArrayMap<String, Object> map) {
                RewardVideoLoader.getInstance().loadReward(mActivity, 9, tostring(map.get("ticket")), new RewardVideoLoader.RewardCallback() {
                    @Override
                    public void onRewardSuccessData(ArrayMap<String, Object> reward) {
                        updateuser();
                        refreshTaskList();
                        RewardDialog.getInstance().showReward(mActivity, parseint(map.get("double")), parseint(reward.get("reward")), 0, Float.parseFloat(tostring(reward.get("redbag"))), "", "", new RewardDialog.ActionCallback() {
                            @Override
                            public void onComplete() {
                                onResume();
                            }
                        });
                    }
                });
            }
        });
        claim.request("https://api.rewards.example/earn/app/v1/system/zhuanVideo", "type=1");
    }

    /**
     * The taskId parameter shadows the field, so row taps for tasks 6, 11 and 13 never change the
     * timed-trial state read by onPause and reportTaskProgress.
     */
    private void startVideoTaskById(int taskId, View view) {
        HttpRequest request = new HttpRequest(mActivity, new HttpCallback() {
            @Override
            public void onSuccess(ArrayMap<String, Object> map) {
                showTrialTaskDialog(taskId, map);
            }
        }, "GET");
        request.request("https://api.rewards.example/earn/app/v1/system/videoDownIndex?id=" + taskId, null);
    }

    /**
     * Intro dialog for the plain video tasks, showing coin and coupon from the index reply.
     * Nothing is shown once the activity is finishing; any exception while building it is printed
     * and swallowed.
     */
    final void showTrialTaskDialog(int taskid, ArrayMap<String, Object> map) {

        try {
            if (mActivity.isFinishing())
                return;

            AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
            Window window = alertDialog.getWindow();
            alertDialog.show();
            window.setContentView(R.layout.dialog_shiwan);
            alertDialog.setCancelable(false);

            setText(window, R.id.jine, "+" + map.get("coin"));
            setText(window, R.id.tixianquan, "+" + map.get("coupon"));
            setText(window, R.id.step_title, "任务要求");

            String content = "点击下面按钮观看完整视频，并下载视频里面的APP试玩60秒，如果视频里不是APP则点进去体验60秒。";
            setText(window, R.id.content, content);
            window.findViewById(R.id.start_shiwan).setVisibility(View.VISIBLE);
            window.findViewById(R.id.btn).setOnClickListener((view) -> onTrialButtonClick(taskid, alertDialog, view));
            window.findViewById(R.id.close).setOnClickListener((view) -> dismissTrialDialog(alertDialog, view));

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void dismissTrialDialog(AlertDialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Ad slot by task: 11 uses 16, 13 uses 20, anything else uses 11. The claimed flag lets a
     * repeated reward callback claim only once. The claim needs a non-empty AppConfig.videoTicket,
     * which is cleared right after sending, so a ticket goes out at most once from here.
     */
    private void onTrialButtonClick(int taskid, AlertDialog dialog, View view) {
        RewardVideoLoader.getInstance().loadReward(mActivity, taskid == 11 ? 16 : taskid == 13 ? 20 : 11, "", new RewardVideoLoader.RewardCallback() {
            private boolean claimed = false;

            @Override
            public void onRewardSuccess() {

                if (claimed) return;
                claimed = true;

                if (!strempty(AppConfig.videoTicket)) {
                    HttpRequest request = new HttpRequest(mActivity, new HttpCallback() {
                        @Override
                        public void onSuccess(ArrayMap<String, Object> map) {

                            if (dialog != null)
                                dialog.dismiss();
                            refreshTaskList();
                            RewardDialog.getInstance().showReward(mActivity, 0, parseint(map.get("coin")), 0, 0, "", "完成任务", new RewardDialog.ActionCallback() {
                                @Override
                                public void onComplete() {
                                    onResume();
                                }
                            });
                        }
                    });
                    request.request("https://api.rewards.example/earn/app/v1/system/videoDownIndex", "id=" + taskid + "&ticket=" + AppConfig.videoTicket);

                    AppConfig.videoTicket = "";
                } else {
                    AppUtils.showToast(mActivity, "请按要求完成任务");
                }
            }
        });
    }

    /**
     * Binds the action for a row in state 0. Logged-out users get the login screen from every row.
     * Ids with no case, such as 10 and 23, get no listener from this switch.
     */
    private void bindTaskClick(int id, View view) {

        if (!AppConfig.loggedIn) {
            view.setOnClickListener((v) -> onLoginClick(v));
            return;
        }

        switch (id) {
            case 1:
                view.setOnClickListener((v1) -> openShareClick(v1));
                break;
            case 2:
                view.setOnClickListener((v1) -> openPhoneSettingClick(v1));
                break;
            case 3:
                view.setOnClickListener((v1) -> showCalendarClick(v1));
                break;
            case 4:
                view.setOnClickListener((v1) -> openWheelActivity(v1));
                break;
            case 5:
                view.setOnClickListener((v1) -> onEmptyClick(v1));
                break;
            case 9:
                view.setOnClickListener((v1) -> claimZhuanVideo(v1));
                break;
            case 6:
            case 11:
            case 13:
                view.setOnClickListener((v1) -> startVideoTaskById(id, v1));
                break;
            case 14:
                view.setOnClickListener((v1) -> openDouyinWeb(v1));
                break;
            case 15:
                view.setOnClickListener((v1) -> requestVoiceTask(v1));
                break;
            case 16:
                view.setOnClickListener((v1) -> requestAlipayTask(v1));
                break;
            case 17:
                view.setOnClickListener((v1) -> openTakeoutActivity(v1));
                break;
            case 18:
                view.setOnClickListener((v1) -> requestMeituanTask(v1));
                break;
            case 21:
                view.setOnClickListener((v1) -> openWatchDetail(v1));
                break;
            case 25:
                view.setOnClickListener((v1) -> startScreenshotClick(v1));
                break;
            case 27:
                view.setOnClickListener((v1) -> showVideoTrialClick(v1));
                break;
            case 30:
                view.setOnClickListener((v1) -> startTask30Click(v1));
                break;
            case 31:
                view.setOnClickListener((v1) -> startTask31Click(v1));
                break;
            case 32:
            case 33:
            case 34:
                view.setOnClickListener((v1) -> finishActivityClick(v1));
                break;
        }
    }

    private void onLoginClick(View view) {
        startActivity(WxLoginActivity.class);
    }

    private void openShareClick(View view) {
        startActivity(new Intent(mActivity, ShareDialog.class));
    }

    private void openPhoneSettingClick(View view) {
        startActivity(new Intent(mActivity, SettingPhoneActivity.class));
    }

    private void showCalendarClick(View view) {
        showCalendarPermissionDialog();
    }

    private void startScreenshotClick(View view) {
        startScreenshotTask();
    }

    private void showVideoTrialClick(View view) {
        showVideoTrialDialog();
    }

    private void startTask30Click(View view) {
        startTaskById(30);
    }

    private void startTask31Click(View view) {
        startTaskById(31);
    }

    private void finishActivityClick(View view) {
        finish();
    }

    /**
     * Rows in states other than 0 and 1 keep a tap action only for these ids; any other id is left
     * without a listener.
     */
    private void bindDefaultTaskClick(int id, View view) {
        switch (id) {
            case 1:
                view.setOnClickListener((v1) -> openShareSheetClick(v1));
                break;
            case 4:
                view.setOnClickListener((v1) -> openWheelClick(v1));
                break;
            case 14:
                view.setOnClickListener((v1) -> openDouyinClick(v1));
                break;
            case 16:
                view.setOnClickListener((v1) -> requestAlipayClick(v1));
                break;
            case 18:
                view.setOnClickListener((v1) -> requestMeituanClick(v1));
                break;
            case 21:
                view.setOnClickListener((v1) -> openWatchDetailClick(v1));
                break;
            case 25:
                view.setOnClickListener((v1) -> startScreenshotTaskClick(v1));
                break;
        }
    }

    private void openWheelActivity(View view) {
        startActivity(new Intent(mActivity, ZhuanPanActivity.class));
    }

    private void dismissPermissionDialog(AlertDialog dialog, View view) {
        dialog.dismiss();
    }

    private void dismissPermissionChannel(AlertDialog dialog, View view) {
        dialog.dismiss();
    }
    private void dismissCalendarDialog(AlertDialog dialog, View view) {
        dialog.dismiss();
    }

    private void dismissCalendarChannel(AlertDialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Voice-ad flow: a GET to the voice endpoint supplies a ticket, then an ad is loaded for the
     * user's uuid and shown. The listener reports verification to the server and, once verified,
     * shows the reward when the ad closes. Load and show errors show a "try later" toast.
     */
    private void requestVoiceAd() {
        HttpRequest request = new HttpRequest(mActivity, new HttpCallback() {
            @Override
            public void onSuccess(ArrayMap<String, Object> map) {
                SpeechVoiceSdk.getAdManger().loadVoiceAd(mActivity, new AdSlot.Builder().resourceId("").setUserId(tostring(AppConfig.userInfo.get("uuid"))).build(), new VoiceAdLoadListener() {
                    private void showAdBusyToast() {
                        AppUtils.showToast(mActivity, "广告请求频繁，请稍后重试");
                    }

                    @Override
                    public void onAdLoadError(int i, String s) {
                        // The toast is posted to the UI thread, whichever thread the SDK uses for
                        // this callback.
                        mActivity.runOnUiThread(() -> showAdBusyToast());
                    }

                    @Override
                    public void onAdLoadSuccess(float v, int i, int i1) {
                        SpeechVoiceSdk.getAdManger().showVoiceAd(mActivity, new SimpleVoiceAdListener() {

                            // Filled by the verify reply. coinReward is what the closing dialog
                            // shows; adWatched and rewardGiven gate it so the dialog appears at
                            // most once.
                            String adTicket;
                            int coinReward = 0;
                            int extraCount = 0;
                            boolean adWatched = false;
                            private boolean rewardGiven;

                            private void showAdBusyToastOnUi() {
                                AppUtils.showToast(mActivity, "广告请求频繁，请稍后重试");
                            }

                            @Override
                            public void onAdError(int i) {
                                super.onAdError(i);
                                mActivity.runOnUiThread(() -> showAdBusyToastOnUi());
                            }

                            @Override
                            public void onAdClose() {
                                super.onAdClose();

                                // The dialog shows only if the verify reply has already set
                                // adWatched when the ad closes.
                                if (adWatched && !rewardGiven) {
                                    rewardGiven = true;
                                    RewardDialog.getInstance().showReward(mActivity, 0, coinReward, 0, 0, "", "语音红包", new RewardDialog.ActionCallback() {
                                        @Override
                                        public void onComplete() {
                                            onResume();
                                        }
                                    });
                                }

                            }

                            @Override
                            public AdReward getRewardInfo(float icpm, AdReward adReward, int i1, boolean b1) {

                                // Sets the reward the ad displays from the ad's icpm. Example:
                                // icpm 20 gives ecpm 0.02 and a count of round(0.02 × 10000 × 0.5)
                                // = 100. Since 20 > 10, the name adds round(0.02 × 800 × 0.5) = 8
                                // coupons. icpm 5 gives 25 and the name stays coins only.
                                float ecpm = icpm / 1000;
                                int reward = Math.round(ecpm * 10000L * 0.5f);

                                if (icpm > 10) {
                                    long packetMoney = Math.round(ecpm * 800 * 0.5f);
                                    adReward.setRewardName("金币+" + packetMoney + "提现券");
                                } else {
                                    adReward.setRewardName("金币");
                                }

                                adReward.setRewardCount(reward);
                                return adReward;
                            }

                            @Override
                            public void onRewardVerify(String rewardTagId, float ecpm, int stepNum, boolean isAdValidity) {
                                super.onRewardVerify(rewardTagId, ecpm, stepNum, isAdValidity);
                                HttpRequest request = new HttpRequest(mActivity, new HttpCallback() {
                                    @Override
                                    public void onSuccess(ArrayMap<String, Object> map) {
                                        adWatched = true;
                                        coinReward = parseint(map.get("reward"));
                                        extraCount = parseint(map.get("yu"));
                                        adTicket = tostring(map.get("ticket"));
                                    }
                                });
                                // The ticket here is the first voice request's ticket, taken from
                                // the outer callback's map. The sign covers the tag id joined with
                                // the ecpm as text.
                                request.request("https://api.rewards.example/api/v2/voice/index", "stepnum=" + stepNum + "&tagid=" + rewardTagId + "&icpm=" + ecpm + "&ticket=" + map.get("ticket") + "&sign=" + AppUtils.sign(rewardTagId + ecpm));
                            }

                        });
                    }
                });
            }
        }, "GET");
        request.request("https://api.rewards.example/api/v2/voice/index", null);
    }

    /**
     * Timed-trial install watcher. It takes the first added package as the trial app and records
     * the starting baseline: a timestamp for task 31, otherwise that package's current foreground
     * total. Then it unregisters itself, so later installs are ignored.
     */
    class PackageAddedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The data string has the form "package:a.b"; splitting on ":" and taking index 1
            // gives the package name.
            String packageName = intent.getDataString().split(":")[1];
            if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
                trialPackage = packageName;
                trialStartTime = taskId == 31 ? System.currentTimeMillis() : getForegroundTime(trialPackage);

                if (packageReceiver != null) {
                    mActivity.unregisterReceiver(packageReceiver);
                    packageReceiver = null;
                }
            }
        }
    }

    /**
     * Install-and-open watcher: it records the first added package as installedPackage, reports
     * the download to the server, and unregisters itself.
     */
    public class InstallBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String packageName = intent.getDataString().split(":")[1];

            if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
                installedPackage = packageName;

                HttpRequest request = new HttpRequest(mActivity, null, "GET");
                request.request("https://api.rewards.example/api/v2/videodown2/down?id=" + 27, null);

                if (installReceiver != null) {
                    mActivity.unregisterReceiver(installReceiver);
                    installReceiver = null;
                }

            }

        }
    }

    /**
     * Rebuilds the task rows from the reply's items list, replacing all rows and timers. An
     * exception anywhere is printed, and rendering stops with the rows added so far still shown.
     */
    private void renderTaskList(ArrayMap<String, Object> items) {

        try {

            ArrayList tasks = (ArrayList) items.get("items");

            LinearLayout layout = findViewById(R.id.content);
            layout.removeAllViews();
            // The rows' countdowns go with them; each render starts its own.
            for (CountDownTimer t : countdowns) t.cancel();
            countdowns.clear();

            for (int i = 0; i < tasks.size(); i++) {

                Map<String, Object> map = (Map<String, Object>) tasks.get(i);

                // st values used below: 0 active with its action, 1 waiting or claimable, 3
                // hidden, and anything else a grey done-style row.
                int state = parseint(map.get("st"));

                int id = parseint(map.get("id"));

                if (state == 3) continue;

                View view = View.inflate(mActivity, R.layout.item_task, null);

                // Rounded corners go by list position: index 1 gets the rounded top; the last
                // index gets the rounded bottom and no divider.
                if (i == 1) {
                    view.findViewById(R.id.task).setBackgroundResource(R.drawable.radius_white_top_10);
                } else if (i == tasks.size() - 1) {
                    view.findViewById(R.id.line).setVisibility(View.INVISIBLE);
                    view.findViewById(R.id.task).setBackgroundResource(R.drawable.radius_white_bottom_10);
                }

                // Id 10 is the check-in row: a different layout block whose button image shows
                // done for any state except 0, and tapping it opens the check-in screen.
                if (id == 10) {
                    setText(view, R.id.qiandao_title, map.get("title"));
                    setText(view, R.id.qiandao_desc, map.get("desc"));
                    view.setOnClickListener((v) -> openCheckInClickImpl(v));

                    ((ImageView) view.findViewById(R.id.qiandao_btn)).setImageResource(state == 0 ? R.drawable.task_qiandao : R.drawable.task_qiandao_finish);

                    view.findViewById(R.id.qiandao).setVisibility(View.VISIBLE);
                } else {
                    setText(view, R.id.title, map.get("title"));

                    setText(view, R.id.desc, map.get("desc"));

                    // An integer redbag shows as "+n" and is hidden at 0. Anything else (for
                    // example "1.5") falls back to the raw text, visible when non-empty. jinbi
                    // below follows the same rule.
                    try {
                        int redbag = Integer.parseInt(tostring(map.get("redbag")));
                        setText(view, R.id.tixianquan_text, "+" + redbag);
                        view.findViewById(R.id.tixianquan).setVisibility(redbag > 0 ? View.VISIBLE : View.GONE);
                    } catch (Exception e) {
                        setText(view, R.id.tixianquan_text, map.get("redbag"));
                        view.findViewById(R.id.tixianquan).setVisibility(!strempty(map.get("redbag")) ? View.VISIBLE : View.GONE);
                    }

                    // Both badges show only when the high field is present and equals 1. They use
                    // INVISIBLE rather than GONE, so the space is kept.
                    view.findViewById(R.id.zg_jinbi).setVisibility(map.containsKey("high") && parseint(map.get("high")) == 1 ? View.VISIBLE : View.INVISIBLE);
                    view.findViewById(R.id.zg_quan).setVisibility(map.containsKey("high") && parseint(map.get("high")) == 1 ? View.VISIBLE : View.INVISIBLE);

                    try {
                        int jinbi = Integer.parseInt(tostring(map.get("jinbi")));
                        setText(view, R.id.jinbi_text, "+" + jinbi);
                        view.findViewById(R.id.jinbi).setVisibility(jinbi > 0 ? View.VISIBLE : View.GONE);
                    } catch (Exception e) {
                        setText(view, R.id.jinbi_text, map.get("jinbi"));
                        view.findViewById(R.id.jinbi).setVisibility(!strempty(map.get("jinbi")) ? View.VISIBLE : View.GONE);
                    }

                    // A rate in the form "done$total" draws a progress bar. Example: "3$10" shows
                    // "3/10" with max 10 and progress 3. Task 23 formats both numbers as durations
                    // instead.
                    if (!strempty(map.get("rate")) && tostring(map.get("rate")).contains("$")) {
                        String rate[] = tostring(map.get("rate")).split("\\$");
                        String re = rate[0] + "/" + rate[1];
                        if (id == 23) {
                            re = AppUtils.formatDuration(parseint(rate[0])) + "/" + AppUtils.formatDuration(parseint(rate[1]));
                        }
                        setText(view, R.id.jindu_text, re);

                        ProgressBar pb = view.findViewById(R.id.jindu_pro);
                        pb.setMax(parseint(rate[1]));
                        pb.setProgress(parseint(rate[0]));

                        view.findViewById(R.id.jindu).setVisibility(View.VISIBLE);
                    }

                    if (state == 0) {
                        setText(view, R.id.btn, tostring(map.get("text")));

                        view.findViewById(R.id.btn).setBackgroundResource(R.drawable.task_btn_lan);
                        view.findViewById(R.id.btn).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.btn_lingqu).setVisibility(View.GONE);

                        bindTaskClick(id, view);
                    } else if (state == 1) {

                        int seconds = parseint(map.get("time"));
                        if (seconds > 0) {

                            countdowns.add(new CountDownTimer(seconds * 1000L, 1000) {
                                @Override
                                public void onTick(long millisUntilFinished) {
                                    // One second is added before formatting. Example: with 2,400
                                    // ms left the label is formatted from 3,400 ms, so the last
                                    // second does not show as zero.
                                    millisUntilFinished += 1000;

                                    setText(view, R.id.btn, AppUtils.formatCountdown((int) millisUntilFinished));

                                }

                                @Override
                                public void onFinish() {
                                    refreshTaskList();
                                }
                            }.start());

                            view.findViewById(R.id.btn).setBackgroundResource(R.drawable.task_btn_hui);
                            view.findViewById(R.id.btn).setVisibility(View.VISIBLE);
                            view.findViewById(R.id.btn_lingqu).setVisibility(View.GONE);
                        } else {

                            view.setOnClickListener((v) -> claimSpinRewardClick(id, v));
                            setText(view, R.id.btn, "去领取");

                            view.findViewById(R.id.btn_lingqu).setVisibility(View.VISIBLE);
                            view.findViewById(R.id.btn).setVisibility(View.GONE);
                        }

                    } else {
                        // The row's text is shown on a grey button, and any tap action comes from
                        // bindDefaultTaskClick.
                        bindDefaultTaskClick(id, view);
                        setText(view, R.id.btn, tostring(map.get("text")));

                        view.findViewById(R.id.btn).setBackgroundResource(R.drawable.task_btn_hui);
                        view.findViewById(R.id.btn).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.btn_lingqu).setVisibility(View.GONE);
                    }

                    view.findViewById(R.id.task).setVisibility(View.VISIBLE);
                }

                layout.addView(view);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取任务列表
     */
    final void refreshTaskList() {
        // Loads the task list with POST when logged in and GET otherwise. It caches the reply in
        // AppConfig.taskData, which onResume draws before the next reload, then renders it.
        HttpRequest request = new HttpRequest(mActivity, new HttpCallback() {
            @Override
            public void onSuccess(ArrayMap<String, Object> items) {
                AppConfig.taskData = items;
                renderTaskList(items);
            }
        }, AppConfig.loggedIn ? "POST" : "GET");
        request.request("https://api.rewards.example/earn/app/v1/system/zhuanIndex", null);
    }

    /**
     * Wires the header buttons, then starts the task named by the taskid extra: 27 starts the
     * install-and-open flow, 30 and 31 start timed trials, and any other non-negative id opens the
     * video intro dialog.
     */
    @Override
    protected void onLoad(Bundle savedInstanceState) {
        findViewById(R.id.close).setOnClickListener((v) -> onCloseClick(v));

        findViewById(R.id.go_tixian).setOnClickListener((v) -> openCoinWithdraw(v));
        findViewById(R.id.go_tixian_hongbao).setOnClickListener((v) -> openRedPacketWithdraw(v));
        findViewById(R.id.cg_title_layout).setOnClickListener((v) -> onTitleClick(v));

        // This local taskId shadows the field; the field changes only through startTaskById.
        int taskId = getIntent().getIntExtra("taskid", -1);
        pendingTaskId = taskId;

        if (taskId > -1) {
            if (taskId == 27) {
                showVideoTrialDialog();
            } else if (taskId == 30) {
                startTaskById(30);
            } else if (taskId == 31) {
                startTaskById(31);
            } else {
                HttpRequest request = new HttpRequest(mActivity, new HttpCallback() {
                    @Override
                    public void onSuccess(ArrayMap<String, Object> map) {
                        showTrialTaskDialog(pendingTaskId, map);
                    }
                }, "GET");
                request.request("https://api.rewards.example/earn/app/v1/system/videoDownIndex?id=" + pendingTaskId, null);
            }
        }

    }

    /**
     * Request code 0 returns from the app settings screen: if calendar access is now granted, it
     * syncs reminders and pings the calendar endpoint. Request code 69 returns from check-in with
     * an optional taskid, dispatched the same way as in onLoad.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0) {
            if (hasCalendarPermission()) {
                syncCalendarReminders();
                HttpRequest request = new HttpRequest(mActivity, null);
                request.request("https://api.rewards.example/earn/app/v1/system/calendarIndex", null);
            }
        }
        if (requestCode == 69 && resultCode == RESULT_OK) {
            pendingTaskId = data.getIntExtra("taskid", -1);
            if (pendingTaskId > -1) {
                if (pendingTaskId == 27) {
                    showVideoTrialDialog();
                } else if (pendingTaskId == 30) {
                    startTaskById(30);
                } else if (pendingTaskId == 31) {
                    startTaskById(31);
                } else {
                    HttpRequest request = new HttpRequest(mActivity, new HttpCallback() {
                        @Override
                        public void onSuccess(ArrayMap<String, Object> map) {
                            showTrialTaskDialog(pendingTaskId, map);
                        }
                    }, "GET");
                    request.request("https://api.rewards.example/earn/app/v1/system/videoDownIndex?id=" + pendingTaskId, null);
                }
            }
        }
    }

}
