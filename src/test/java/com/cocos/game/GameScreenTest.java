/*
 * Drives MainActivity's game screen with messages the script side would send over JsbBridge,
 * against the local backend. It checks what the activity tells the script, which requests it
 * makes, which dialogs, toasts and activities follow, and which scene reports reach analytics.
 * start builds the activity, then waits for init and for the first gameIndex request to land; game
 * sends one script message and settles. The dialog helpers always act on the newest dialog, so
 * each step must read or click before another dialog opens.
 */
package com.cocos.game;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.app.usage.UsageStatsManager;
import android.content.*;
import android.content.pm.*;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;
import android.widget.TextView;

import com.cocos.lib.JsbBridge;
import com.lxx.xchen.R;
import com.umeng.analytics.MobclickAgent;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.util.*;

import cn.norlelia.wz.view.WxLoginActivity;
import config.AppConfig;
import prefs.PrefsHelper;
import testing.App;
import testing.AppTestRunner;

@RunWith(AppTestRunner.class)
@Config(shadows = GameScreenTest.Umeng.class)
public class GameScreenTest {
    /**
     * Static because the shadow's static method cannot reach the test instance. setUp clears it,
     * since a static list would otherwise carry entries from one test into the next.
     */
    static final List<Object> scenes = new ArrayList<>();

    @Implements(MobclickAgent.class)
    public static class Umeng {
        @Implementation
        protected static void onEventObject(Context c, String id, Map<String, Object> m) {
            // Only llxSceneReport events are kept, each as scene_type/opera_type, which is how the
            // trial test can expect [3/1, 3/2]. Other event ids are dropped.
            if (id.equals("llxSceneReport")) scenes.add(m.get("scene_type") + "/" + m.get("opera_type"));
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    private ActivityController<MainActivity> ctl;
    private MainActivity main;

    @Before
    public void setUp() {
        // reset before login, because reset sets loggedIn to false and empties the access token.
        App.reset();
        App.login();
        scenes.clear();
    }

    private void start() {
        // setup runs create, start and resume; the empty Intent carries no extras.
        ctl = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        main = ctl.get();
        App.waitUntil(() -> main.initok);
        // Settling after the first gameIndex request lets its answer land, so the script entries
        // below act on loaded task data.
        App.awaitRequests("gameIndex", 1);
    }

    private void game(String script) {
        JsbBridge.sendToNative(script, "");
        App.settle();
    }

    private String told(String name) {
        // Scans the whole list and keeps the last match, so the newest value wins; null means
        // nothing was sent under that name.
        String r = null;
        for (String[] a : JsbBridge.sentToScript) if (a[0].equals(name)) r = a[1];
        return r;
    }

    private String started() {
        // Robolectric removes the intent it returns here, so a later call gives the next started
        // activity or null.
        Intent i = shadowOf(main).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static String text(int id) {
        return ((TextView) dialog().findViewById(id)).getText().toString();
    }

    private static void click(int id) {
        dialog().findViewById(id).performClick();
    }

    @Test
    public void initTellsMusicAndGuideAndLoadsOnce() {
        // Stored before start so that init reads it: musicclose set to "1" is expected to reach
        // the script as setBackMusicOn false.
        PrefsHelper.getInstance(app).putString("musicclose", "1");
        start();
        assertEquals("false", told("setBackMusicOn"));
        assertEquals("", told("haspalyguide"));
        // A second init from the script must not fetch gameIndex again, so the request count stays
        // at one.
        game("init");
        assertEquals(1, App.requests("gameIndex").size());
        assertEquals(3, main.taskcount);
    }

    @Test
    public void loginStoresTheGuideKeyThatInitTells() {
        start();
        game("login");
        assertEquals("", told("stopGuide"));
        assertEquals("1", PrefsHelper.getInstance(app).getString("haspalyguide"));
        game("init");
        assertEquals("1", told("haspalyguide"));
    }

    @Test
    public void taskEntriesClaimOrTellWhatRemains() {
        start();
        game("tomorrow");
        // The tomorrow entry claims task id 1, sent as a form body. The reward dialog shows the
        // amount next to its tip text.
        assertEquals("id=1", App.requests("gameReward").getJSONObject(0).getString("body"));
        assertEquals("+200 过关红包", text(R.id.jinbi) + " " + text(R.id.tip));
        // Closing through the channel button is expected to resume the script and fetch gameIndex
        // again. That second request is awaited before the next entries read the refreshed list.
        click(R.id.channel);
        assertEquals("", told("resume"));
        App.awaitRequests("gameIndex", 2);
        game("procredbag");
        assertEquals("还需领2个过关红包", App.toast());
        game("topReward");
        assertEquals("明天再领", App.toast());
    }

    @Test
    public void loggedOutEntriesOpenLogin() {
        start();
        // Switched off after start, so the screen has loaded first. Every entry must then open
        // WxLoginActivity instead of acting, and login must not store the guide key.
        AppConfig.loggedIn = false;
        for (String s : new String[]{"login", "tomorrow", "procredbag", "topReward"}) {
            game(s);
            assertEquals(s, WxLoginActivity.class.getName(), started());
        }
        assertEquals("", PrefsHelper.getInstance(app).getString("haspalyguide"));
    }

    @Test
    public void listedScriptsAndEmptyMissingOrShortListsDoNothing() {
        // Queued answers are used in order. The gameIndex fetch from start gets an empty tasklist,
        // and the fetch after the first resume gets data with no tasklist at all, which leaves
        // tasklist null.
        App.next("gameIndex", 0, "", "{\"tasklist\":[]}");
        App.next("gameIndex", 0, "", "{}");
        start();
        // Baseline for the final check: across all these steps only two more messages may reach
        // the script, and no activity, toast or gameReward request may appear.
        int n = JsbBridge.sentToScript.size();
        for (String s : "sign cash cash_1 rebag phone myself bigReward passphone music tomorrow procredbag topReward".split(" ")) game(s);
        // Calling resume on the activity directly, without a lifecycle pass, is expected to
        // trigger another gameIndex fetch, which the next line waits for.
        main.resume();
        App.awaitRequests("gameIndex", 2);
        assertNull(main.tasklist);
        for (String s : "tomorrow procredbag topReward".split(" ")) game(s);
        // A list with one empty entry: procredbag and topReward must still do nothing with it.
        App.next("gameIndex", 0, "", "{\"tasklist\":[{}]}");
        main.resume();
        App.awaitRequests("gameIndex", 3);
        game("procredbag");
        game("topReward");
        assertEquals(n + 2, JsbBridge.sentToScript.size());
        assertNull(started());
        assertNull(App.toast());
        assertEquals(0, App.requests("gameReward").size());
    }

    /**
     * Runs a trial from the reward dialog, through the install broadcast and the use of the trial
     * app, to the final reward and closing of the dialog.
     */
    @Test
    public void trialTaskRunsToItsReward() throws Exception {
        String pkg = "com.trial.app";
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Main";
        // Registers a launcher activity for the trial package, so the app can resolve it and open
        // it later in the flow.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), ri);
        start();
        // The check after the second gameFinished requires exactly one videoDownIndex request, so
        // repeating the message while the dialog is up must not send another.
        game("gameFinished");
        assertEquals("+800+50", text(R.id.jine) + text(R.id.tixianquan));
        game("gameFinished");
        assertEquals(1, App.requests("videoDownIndex").size());
        click(R.id.btn);
        // The install receiver appears on a background path, so the broadcast is sent only once it
        // exists; a broadcast sent earlier would reach no receiver.
        App.waitUntil(() -> main.shiWanThreeCallReceiver != null);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
        App.idle();
        // Only the final parameter is compared, because the regex drops everything up to the last
        // &: "a=1&type=11" becomes "type=11".
        assertEquals("type=11", App.requests("actionLoad").getJSONObject(0).getString("query").replaceAll(".*&", ""));
        // The second videoDownIndex call carries the backend's first ticket after reset and t=0,
        // because no time has yet been spent in the trial app.
        assertEquals("id=30&ticket=ticket-1&t=0", App.awaitRequests("videoDownIndex", 2).getJSONObject(1).getString("query"));
        Dialog step = dialog();
        assertTrue(text(R.id.step).contains("60秒"));
        click(R.id.btn);
        assertEquals(pkg, shadowOf(main).getNextStartedActivity().getComponent().getPackageName());
        long now = System.currentTimeMillis();
        // Usage stats put 65000 ms in the foreground. Once the activity resumes, the app reports
        // t=65000, which is 65 seconds, past the 60 seconds the step dialog names, so the next
        // answer is expected to be the reward.
        shadowOf((UsageStatsManager) app.getSystemService("usagestats")).addUsageStats(UsageStatsManager.INTERVAL_BEST,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(pkg).setFirstTimeStamp(now - 9000)
                        .setLastTimeStamp(now - 1000).setTotalTimeInForeground(65000).build());
        // Pausing and then resuming MainActivity mimics the user returning from the trial app.
        ctl.pause().resume();
        assertEquals("id=30&ticket=ticket-1&t=65000", App.awaitRequests("videoDownIndex", 3).getJSONObject(2).getString("query"));
        assertFalse(step.isShowing());
        assertEquals("完成任务", text(R.id.tip));
        click(R.id.channel);
        // Closing the finished dialog must end the trial state and resume the script. Analytics
        // then holds scene 3 with operation 1 followed by operation 2.
        assertFalse(AppConfig.shiwanActive);
        assertEquals("", told("resume"));
        assertEquals("[3/1, 3/2]", scenes.toString());
    }

    @Test
    public void trialStartNeedsUsageAccessExceptId31AndAnInstall() {
        // Usage access is set to IGNORED, yet trial id 31 must still start: it reaches
        // videoDown3Start with id=31 and shows its toast. After that, id 30 must first show the
        // permission dialog, and only one videoDown3Start request may exist.
        App.state("{\"game\":{\"shiwanid\":31}}");
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode("android:get_usage_stats", Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        start();
        game("gameFinished");
        Dialog d = dialog();
        click(R.id.btn);
        App.waitUntil(() -> "请按要求完成任务".equals(App.toast()));
        assertTrue(App.requests("videoDown3Start").getJSONObject(0).getString("query").endsWith("id=31"));
        App.state("{\"game\":{\"shiwanid\":30}}");
        // The backend's trial id changes before the dialog closes, so the gameIndex fetch awaited
        // next carries id 30 into the following attempt.
        d.findViewById(R.id.close).performClick();
        App.awaitRequests("gameIndex", 2);
        assertFalse(AppConfig.shiwanActive);
        game("gameFinished");
        click(R.id.btn);
        assertEquals("开启系统权限", text(R.id.title));
        click(R.id.btn);
        // The permission dialog's button opens the usage access settings instead of starting the
        // trial, which is why no second videoDown3Start is sent.
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        assertEquals(1, App.requests("videoDown3Start").size());
    }

    @Test
    public void trialErrorOrFailureResumesTheGame() {
        start();
        // Two queued videoDownIndex failures: first an error envelope with code 40306, then a bare
        // HTTP 500. Both rounds must leave the trial inactive and resume the script. The log is
        // cleared each round so told sees only that round's resume.
        App.next("videoDownIndex", 40306, "没有任务", null);
        App.call("POST", "/__stub/next", "{\"path\":\"videoDownIndex\",\"http_status\":500}");
        for (int i = 1; i <= 2; i++) {
            JsbBridge.sentToScript.clear();
            game("gameFinished");
            assertFalse(AppConfig.shiwanActive);
            assertEquals("", told("resume"));
        }
        assertEquals("没有任务", App.toast());
    }
}
