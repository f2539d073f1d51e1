/*
 * Hosts the game screen and the trial-app task that the game's script starts. Script messages
 * reach the JsCallback registered in onLoad, and this class answers through
 * JsbBridge.sendToScript. The trial flow keeps its state in static fields that other classes
 * share: PackageAddedReceiver records the installed package and its start time, showshiwanstep
 * builds or refreshes one step dialog, openShiwanApp launches that package and marks a step
 * pending, and onResume reports when the user returns. endShiwan clears that state and the shared
 * AppConfig.shiwanActive flag, and resume then reloads the task data.
 */
package com.cocos.game;

import http.HttpCallback;
import http.HttpRequest;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.util.ArrayMap;
import android.view.View;
import android.view.Window;

import ad.reward.TTAdManagerHolder;
import cn.norlelia.wz.view.BaseActivity;
import cn.norlelia.wz.view.dialog.RewardDialog;

import com.cocos.lib.JsbBridge;
import com.lxx.xchen.R;

import config.AppConfig;
import prefs.PrefsHelper;

import java.util.Calendar;
import java.util.List;

/** The game screen: the engine runs the game; this side answers its calls (JsCallback) and tells it through JsbBridge. */
public class MainActivity extends BaseActivity {

    public boolean initok;
    public boolean loaddata;
    /**
     * Replaced as a whole by each gameIndex answer in resume, through an unchecked cast of the
     * answer's tasklist value.
     */
    public List<Object> tasklist;
    public int taskcount;
    /**
     * Task id from gameIndex; the values 30, 31 and 13 change the dialog text, the timing mode and
     * the reward-video type.
     */
    public int shiwanid;
    /**
     * Non-null only while the package-added watcher that ShiwanDownloadCallback registers is live;
     * the receiver unregisters itself on the first install and sets this back to null.
     */
    public BroadcastReceiver shiWanThreeCallReceiver;
    /**
     * Kept so showshiwanstep can refresh an open dialog instead of stacking a new one, and so
     * onResume can pass it to ShiwanDownloadCallback.
     */
    public AlertDialog shiwanstepdialog;
    /**
     * For id 31 this is a wall-clock start in ms; for other ids it is the package's monthly
     * foreground total at install time.
     */
    public static long startUseTime;
    public static long countUserTime;
    public static String shiwanTicket = "";
    public static String shiWanThreeInsertpackage = "";
    /**
     * Set when the trial app is launched and consumed by the next onResume, so one return reports
     * once.
     */
    private boolean stepPending;

    @Override
    protected void onLoadContentView() {
        setContentView(R.layout.activity_main);
    }

    @Override
    protected void onLoad(Bundle savedInstanceState) {
        // Registered at load, before the script can call in, so JsCallback can reach this
        // activity.
        JsbBridge.setCallback(new JsCallback(this));
    }

    @Override
    public void onResume() {
        super.onResume();
        TTAdManagerHolder.preload(this);
        // Back from the trial app: report its use time as the reward video's end does.
        if (stepPending) {
            // Cleared before reporting so that another resume while the request is running does
            // not report a second time.
            stepPending = false;
            // Builds the same chain the reward video uses and calls its success path directly,
            // handing it the open step dialog.
            new ShiwanDownloadTask(new ShiwanDownloadCallback(new ShiwanDialogHandler(this), shiwanstepdialog)).onRewardSuccess();
        }
    }

    public void hideSplash() {
        findViewById(R.id.splash).setVisibility(View.GONE);
        JsbBridge.sendToScript("hideSplash", "");
        // Sends the stored guide flag, which is an empty string when it was never saved.
        JsbBridge.sendToScript("haspalyguide", PrefsHelper.getInstance(this).getString("haspalyguide"));
    }

    public void setBackMusicOn(boolean on) {
        JsbBridge.sendToScript("setBackMusicOn", String.valueOf(on));
    }

    public void stopGuide() {
        JsbBridge.sendToScript("stopGuide", "");
    }

    /** Lets the game go on and reloads the game-task data. */
    public void resume() {
        JsbBridge.sendToScript("resume", "");
        // GET with no params; on success the task list, count and id are all overwritten.
        new HttpRequest(mActivity, new HttpCallback() {
            @Override
            public void onSuccess(ArrayMap<String, Object> data) {
                tasklist = (List<Object>) data.get("tasklist");
                taskcount = parseint(data.get("taskcount"));
                shiwanid = parseint(data.get("shiwanid"));
            }
        }, "GET").request("https://api.game.example/earn/app/v1/system/gameIndex", null);
    }

    public void sendgamerw(int id) {
        // Uses the two-argument HttpRequest, which defaults to POST, so "id=" + id goes in the
        // form body.
        new HttpRequest(mActivity, new HttpCallback() {
            @Override
            public void onSuccess(ArrayMap<String, Object> data) {
                // Closing the popup calls resume, which both unpauses the script and reloads the
                // task data.
                RewardDialog.getInstance().showReward(mActivity, 0, parseint(data.get("coin")), 0,
                        Float.parseFloat(tostring(data.get("redbag"))), "", "过关红包", new RewardDialog.ActionCallback() {
                            @Override
                            public void onComplete() {
                                resume();
                            }
                        });
            }
        }).request("https://api.game.example/earn/app/v1/system/gameReward", "id=" + id);
    }

    public boolean hasPermission() {
        AppOpsManager ops = (AppOpsManager) getSystemService(APP_OPS_SERVICE);
        // Only MODE_ALLOWED counts as granted; MODE_DEFAULT and MODE_IGNORED both give false.
        return ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    /** Foreground time of the package over the last month. */
    public long getUseTime(String packageName) {
        Calendar calendar = Calendar.getInstance();
        long end = calendar.getTimeInMillis();
        // The query window runs from one calendar month before now up to now.
        calendar.add(Calendar.MONTH, -1);
        UsageStats stats = ((UsageStatsManager) getSystemService(USAGE_STATS_SERVICE))
                .queryAndAggregateUsageStats(calendar.getTimeInMillis(), end).get(packageName);
        // The aggregated map has no entry for a package that was not used in the window, and that
        // case gives 0.
        return stats == null ? 0 : stats.getTotalTimeInForeground();
    }

    private AlertDialog shiwanDialog(String title, String button) {
        AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
        Window window = dialog.getWindow();
        // The dialog is shown before setContentView because AlertDialog installs its own layout on
        // first show, which would replace a layout set earlier.
        dialog.show();
        window.setContentView(R.layout.dialog_shiwan);
        // Not cancelable, so the back key cannot dismiss it; only the dialog's own buttons close
        // it.
        dialog.setCancelable(false);
        setText(window, R.id.title, title);
        setText(window, R.id.btn, button);
        window.findViewById(R.id.channel).setVisibility(View.VISIBLE);
        return dialog;
    }

    public void openquanxian() {
        // Returns early while the activity is finishing, so no dialog is attached to a closing
        // window.
        if (isFinishing())
            return;
        AlertDialog dialog = shiwanDialog("开启系统权限", "立即开启");
        Window window = dialog.getWindow();
        setText(window, R.id.open_quanxian, "1、在列表中找到<b>“" + getString(R.string.app_name) + "”</b><br/>"
                + "2、开启<b>允许查看使用情况</b>访问权限<br/>3、返回本APP完成任务");
        window.findViewById(R.id.open_quanxian).setVisibility(View.VISIBLE);
        window.findViewById(R.id.btn).setOnClickListener(v -> {
            // Opens the system list of apps with usage access, where the user grants the
            // permission that hasPermission checks.
            startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
            dialog.dismiss();
        });
        window.findViewById(R.id.channel).setOnClickListener(v -> dialog.dismiss());
        window.findViewById(R.id.close).setOnClickListener(v -> dialog.dismiss());
    }

    /** The step dialog: time is how many of the 60 seconds the backend has counted. */
    public void showshiwanstep(int time) {
        String name;
        try {
            PackageManager pm = getPackageManager();
            // Looks up the label of the package recorded at install; when that package is not
            // found, the catch uses the fallback text.
            name = pm.getApplicationLabel(pm.getApplicationInfo(shiWanThreeInsertpackage, PackageManager.GET_META_DATA)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            name = "刚才下载的APP";
        }
        // Id 30 gets its own first step; the second line shows the seconds left, e.g. time 25
        // gives 35.
        String message = (shiwanid == 30 ? "1、打开<b>“" + name + "”</b>并注册" : "1、点击下方按钮打开<b>“" + name + "”</b>")
                + "<br/>2、完成注册后体验<font color='#f32626'>" + (60 - time) + "秒</font>";
        // Reuses the dialog while it is showing, so repeated calls only refresh the step text; a
        // missing or dismissed dialog is rebuilt.
        if (shiwanstepdialog == null || !shiwanstepdialog.isShowing()) {
            if (isFinishing())
                return;
            shiwanstepdialog = shiwanDialog("还差一步◎即可领奖", "前往注册并体验");
            Window window = shiwanstepdialog.getWindow();
            setText(window, R.id.channel, "放弃奖励");
            window.findViewById(R.id.shiwan_step).setVisibility(View.VISIBLE);
            window.findViewById(R.id.btn).setOnClickListener(this::openShiwanApp);
            window.findViewById(R.id.channel).setOnClickListener(this::endShiwan);
            window.findViewById(R.id.close).setOnClickListener(this::endShiwan);
        }
        setText(shiwanstepdialog.getWindow(), R.id.step, message);
    }

    private void openShiwanApp(View view) {
        // Set before the launch so the onResume that follows the return knows to report.
        stepPending = true;
        // Id 31 counts clock time: the time already counted carries over.
        if (shiwanid == 31) {
            // For example, countUserTime 20000 at a clock of 100000 gives startUseTime 80000, so
            // time measured from it already includes the earlier 20 s.
            startUseTime = System.currentTimeMillis() - countUserTime;
        }
        startActivity(getPackageManager().getLaunchIntentForPackage(shiWanThreeInsertpackage));
    }

    private void endShiwan(View view) {
        // Reached only from this dialog's buttons, so the dialog is non-null here. It resets every
        // piece of trial state, including the shared flag, so GameFinishedRunnable can start a new
        // task.
        shiwanstepdialog.dismiss();
        shiwanstepdialog = null;
        startUseTime = 0;
        shiwanTicket = "";
        shiWanThreeInsertpackage = "";
        AppConfig.shiwanActive = false;
        resume();
    }

    /** Records the package installed during the trial task and when its use starts. */
    class PackageAddedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
                // The data string has the form package:<name>, so index 1 of the split is the
                // name, e.g. package:com.example.app gives com.example.app.
                shiWanThreeInsertpackage = intent.getDataString().split(":")[1];
                // Id 31 starts a wall clock; any other id stores the package's monthly foreground
                // total at install time.
                startUseTime = shiwanid == 31 ? System.currentTimeMillis() : getUseTime(shiWanThreeInsertpackage);
                if (shiWanThreeCallReceiver != null) {
                    // Unregisters itself after the first install, so later installs are not taken
                    // as the trial app.
                    unregisterReceiver(shiWanThreeCallReceiver);
                    shiWanThreeCallReceiver = null;
                }
            }
        }
    }
}
