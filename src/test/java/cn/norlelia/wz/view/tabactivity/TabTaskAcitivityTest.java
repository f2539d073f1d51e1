/*
 * Robolectric tests for TabTaskAcitivity, a task list screen. Each test resets App and the
 * activity's static trial fields, opens the screen through an ActivityController, finds rows by
 * their title text, clicks them, and checks the next started activity, the latest shown dialog,
 * toasts and the requests App recorded; canned backend answers are queued with App.next or the
 * "/__stub/next" call. Pausing and resuming the controller acts as a return to the screen and
 * drives list reloads and trial reports. A calendar ContentProvider plus shadowed package manager,
 * app ops and usage stats supply the system state the calendar and app-trial tasks read.
 */
package cn.norlelia.wz.view.tabactivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.app.usage.UsageStatsManager;
import android.content.*;
import android.database.*;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.util.ArrayMap;
import android.view.*;
import android.widget.*;

import com.alibaba.fastjson.*;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.fendasz.moku.planet.helper.MokuHelper;
import com.lxx.xchen.R;
import com.xlx.speech.voicereadsdk.bean.AdReward;
import com.xlx.speech.voicereadsdk.entrance.SpeechVoiceSdk;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;
import java.util.stream.*;

import app.common.DigestUtil;
import cn.norlelia.wz.view.WxLoginActivity;
import cn.norlelia.wz.view.activity.*;
import cn.norlelia.wz.view.dialog.*;
import config.AppConfig;
import testing.App;
import testing.AppTestRunner;

@RunWith(AppTestRunner.class)
public class TabTaskAcitivityTest {
    /**
     * Package of the launchable app that trial tasks install; its launcher activity is PKG +
     * ".Main".
     */
    private static final String PKG = "com.demo.trial";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so tests can pause and resume the screen; a is the activity it built.
     */
    private ActivityController<TabTaskAcitivity> c;
    private TabTaskAcitivity a;

    @Before
    public void setUp() {
        App.reset();
        // These statics outlive any activity, so they are blanked here; otherwise one test's trial
        // package, ticket or device ids would change the requests of the next.
        AppConfig.oaid = AppConfig.imei = TabTaskAcitivity.trialPackage = TabTaskAcitivity.sessionTicket = "";
        TabTaskAcitivity.trialStartTime = TabTaskAcitivity.trialElapsed = 0;
    }

    private void open(Intent i) {
        // setup() takes the activity through create, start and resume, so it is resumed before any
        // click.
        a = (c = Robolectric.buildActivity(TabTaskAcitivity.class, i.setClass(app, TabTaskAcitivity.class)).setup()).get();
    }

    private void openList() {
        App.login();
        open(new Intent());
        // Logs in first; waiting for one zhuanIndex request means the list load has been sent
        // before rows are read.
        App.awaitRequests("zhuanIndex", 1);
    }

    /**
     * Scans only the direct children of the content list and matches either the normal title or
     * the check-in row's qiandao_title; returns null when nothing matches, so tap on an unknown
     * title throws.
     */
    private View row(String title) {
        ViewGroup list = a.findViewById(R.id.content);
        for (int i = 0; i < list.getChildCount(); i++) {
            View r = list.getChildAt(i);
            if (title.equals(txt(r, R.id.title)) || title.equals(txt(r, R.id.qiandao_title))) return r;
        }
        return null;
    }

    private void tap(String title) {
        row(title).performClick();
    }

    private static String txt(View v, int id) {
        // Null for a null view, a missing id or a view that is not a TextView, so callers can
        // compare with equals without checks.
        View t = v == null ? null : v.findViewById(id);
        return t instanceof TextView ? ((TextView) t).getText().toString() : null;
    }

    private String w(int id) {
        return txt(a.findViewById(R.id.wallet), id);
    }

    /** The views' visibilities, e.g. "0 8" for VISIBLE, GONE. */
    private static String vis(View v, int... ids) {
        // ids come back in the order given, joined by spaces: VISIBLE is 0, INVISIBLE 4, GONE 8.
        return Arrays.stream(ids).mapToObj(id -> "" + v.findViewById(id).getVisibility()).collect(Collectors.joining(" "));
    }

    private static Dialog d() {
        return ShadowDialog.getLatestDialog();
    }

    private static String dt(int id) {
        // Null when no dialog has been shown or the latest one is no longer showing, so polling
        // callers keep waiting for a new dialog.
        return d() == null || !d().isShowing() ? null : txt(d().getWindow().getDecorView(), id);
    }

    private static boolean content(String start) {
        return dt(R.id.content) != null && dt(R.id.content).startsWith(start);
    }

    private static void click(int id) {
        d().findViewById(id).performClick();
    }

    /** The reward popup (dialog_deifen) is up with this coin text. */
    private static boolean reward(String coin) {
        // tag_img is checked as well, so another dialog that happens to show the same jinbi text
        // does not count as the reward popup.
        return coin.equals(dt(R.id.jinbi)) && d().findViewById(R.id.tag_img) != null;
    }

    private Intent next() {
        // The shadow hands out each started intent once, so every call moves on and returns null
        // when none is left; nextClass then throws.
        return shadowOf(a).getNextStartedActivity();
    }

    private String nextClass() {
        return next().getComponent().getClassName();
    }

    private static JSONObject last(String path) {
        JSONArray r = App.requests(path);
        // With no recorded request the index is -1 and the lookup fails.
        return r.getJSONObject(r.size() - 1);
    }

    private static String param(String path, String key) {
        return last(path).getJSONObject("params").getString(key);
    }

    private static boolean sent(String path, String key, String value) {
        // Looks at every recorded request for the path, not only the last one.
        return App.requests(path).stream().anyMatch(r -> value.equals(((JSONObject) r).getJSONObject("params").getString(key)));
    }

    private static int res(android.graphics.drawable.Drawable dr) {
        // Drawables are compared by the resource id they were created from.
        return shadowOf(dr).getCreatedFromResId();
    }

    /** Runs main-looper tasks one at a time with pauses, so backend answers land in the order the requests went out. */
    private static void slowIdle(BooleanSupplier done) throws Exception {
        // Up to 150 rounds of one task plus 100 ms, about 15 seconds, before failing; the sleep
        // gives answers from other threads time to be posted between tasks.
        ShadowLooper l = shadowOf(Looper.getMainLooper());
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("not reached", i < 150);
            if (!l.isIdle()) l.runOneTask();
            Thread.sleep(100);
        }
    }

    /** A launchable app PKG whose install the system announces (sticky: a watcher registered later sees it). */
    private void installTrialApp() throws Exception {
        ComponentName main = new ComponentName(PKG, PKG + ".Main");
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registering a launcher filter lets the app be found and started by its package.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, f);
        // Sticky, so a receiver registered after this call still receives the install.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + PKG)));
    }

    @Test // cached profile and list, then POST zhuanIndex; states 0/1/2/3, id 10, amounts, tags, progress; countdown refresh; claim
    public void pageRendersEveryState() {
        // Seeds a cached profile (point 7) and a one-row cached list, then makes the next profile
        // and zhuanIndex answers fail with HTTP 500, so the first render can only come from the
        // cache.
        AppConfig.userInfo = new ArrayMap<>();
        AppConfig.userInfo.put("point", 7);
        ArrayMap<String, Object> t = new ArrayMap<>();
        t.put("title", "缓存");
        AppConfig.taskData = new ArrayMap<>();
        AppConfig.taskData.put("items", new ArrayList<>(Collections.singletonList(t)));
        for (String path : new String[]{"user/profile", "zhuanIndex"})
            App.call("POST", "/__stub/next", "{\"path\":\"" + path + "\",\"http_status\":500}");
        openList();
        assertEquals("7", w(R.id.go_tixian));
        assertNotNull(row("缓存"));
        // Resuming loads the list again; logged in it goes out as POST, while the logged-out test
        // sees GET.
        c.pause().resume();
        assertEquals("POST", App.awaitRequests("zhuanIndex", 2).getJSONObject(1).getString("method"));
        // Waiting for the live wallet values shows the second answer has replaced the cached ones.
        App.waitUntil(() -> "1.5".equals(w(R.id.go_tixian_hongbao)));
        assertEquals("12000", w(R.id.go_tixian));
        // A row that the backend marks hidden is not rendered at all.
        assertNull(row("隐藏任务"));
        View r = row("每日签到");
        // The check-in row shows its qiandao block and hides the normal task block.
        assertEquals("0 8", vis(r, R.id.qiandao, R.id.task));
        assertEquals(R.drawable.task_qiandao, res(((ImageView) r.findViewById(R.id.qiandao_btn)).getDrawable()));
        r = row("邀请好友");
        assertEquals(R.drawable.task_btn_lan, res(r.findViewById(R.id.btn).getBackground()));
        assertEquals("去邀请|+500|0.5", txt(r, R.id.btn) + "|" + txt(r, R.id.jinbi_text) + "|" + txt(r, R.id.tixianquan_text));
        assertEquals("0 0", vis(r, R.id.zg_quan, R.id.tixianquan));
        r = row("绑定手机");
        // For the phone row the voucher label is GONE but the coin badge only INVISIBLE.
        assertEquals("8 4", vis(r, R.id.tixianquan, R.id.zg_jinbi));
        r = row("幸运转盘");
        assertEquals(R.drawable.task_btn_hui, res(r.findViewById(R.id.btn).getBackground()));
        assertEquals("随机", txt(r, R.id.jinbi_text));
        assertEquals("8", vis(r, R.id.tixianquan));
        r.performClick();
        assertEquals(ZhuanPanActivity.class.getName(), nextClass());
        r = row("看视频");
        ProgressBar pb = r.findViewById(R.id.jindu_pro);
        // Text, bar progress and bar max all reflect 2 of 10.
        assertEquals("2/10 2 10", txt(r, R.id.jindu_text) + " " + pb.getProgress() + " " + pb.getMax());
        r = row("玩游戏");
        assertEquals("10:00/30:00", txt(r, R.id.jindu_text));
        // The game row's button shows a running mm:ss countdown below ten minutes on the grey
        // background.
        assertTrue(txt(r, R.id.btn).matches("00:0\\d:\\d\\d"));
        assertEquals(R.drawable.task_btn_hui, res(r.findViewById(R.id.btn).getBackground()));
        // Advancing the main looper 61 seconds lets the countdown trigger a third zhuanIndex load.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        App.awaitRequests("zhuanIndex", 3);
        r = row("新人奖励");
        // The new-user row shows the claim button instead of the normal one; clicking it sends
        // zhuanDone for id 5 and shows the reward popup with its double button visible.
        assertEquals("0 8", vis(r, R.id.btn_lingqu, R.id.btn));
        r.performClick();
        App.waitUntil(() -> reward("+300"));
        assertEquals("5", param("zhuanDone", "id"));
        assertEquals("完成任务", dt(R.id.tip));
        assertEquals("0", vis(d().getWindow().getDecorView(), R.id.fanbei));
    }

    @Test // shortcuts; logged out: GET list, tasks, check-in and title open login; no profile shows "-"
    public void shortcutsAndLoggedOut() {
        open(new Intent());
        // Logged out, the list request goes out as GET.
        assertEquals("GET", App.awaitRequests("zhuanIndex", 1).getJSONObject(0).getString("method"));
        // Invite, check-in and the title bar each lead to the login screen while logged out.
        for (View v : new View[]{row("邀请好友"), row("每日签到"), a.findViewById(R.id.cg_title_layout)}) {
            v.performClick();
            assertEquals(WxLoginActivity.class.getName(), nextClass());
        }
        // Waits for the profile to load, then drops it and resumes, so the wallet must render
        // without a profile and shows "-".
        App.waitUntil(() -> AppConfig.userInfo != null);
        AppConfig.userInfo = null;
        c.pause().resume();
        assertEquals("- -", w(R.id.go_tixian) + " " + w(R.id.go_tixian_hongbao));
        // Setting loggedIn directly lets the same clicks reach their real screens with the "act"
        // extra that picks the tab.
        AppConfig.loggedIn = true;
        a.findViewById(R.id.cg_title_layout).performClick();
        assertEquals("suipian", next().getStringExtra("act"));
        a.findViewById(R.id.go_tixian).performClick();
        Intent i = next();
        assertEquals(TiXianNewActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("jinbi", i.getStringExtra("act"));
        a.findViewById(R.id.go_tixian_hongbao).performClick();
        assertEquals("hongbao", next().getStringExtra("act"));
        // The close button finishes the activity.
        a.findViewById(R.id.close).performClick();
        assertTrue(a.isFinishing());
    }

    @Test // to-do tasks 1, 2, 4, 14, 17, 21 open their screens, 32 to 34 finish, 5 does nothing
    public void simpleTasksById() {
        // Ten to-do rows titled "t" plus the id, e.g. {"id":5,"st":0,"title":"t5"}, queued as the
        // next zhuanIndex answer.
        String list = "{\"items\":[" + IntStream.of(1, 2, 4, 5, 14, 17, 21, 32, 33, 34)
                .mapToObj(i -> "{\"id\":" + i + ",\"st\":0,\"title\":\"t" + i + "\"}").collect(Collectors.joining(",")) + "]}";
        App.next("zhuanIndex", 0, "ok", list);
        openList();
        Object[][] want = {{1, ShareDialog.class}, {2, SettingPhoneActivity.class}, {4, ZhuanPanActivity.class},
                {14, WebDouYinActivity.class}, {17, WaiMaiActivity.class}, {21, DetailActivity.class}};
        for (Object[] x : want) {
            tap("t" + x[0]);
            assertEquals(((Class<?>) x[1]).getName(), nextClass());
        }
        // Tapped again because next() already consumed the intent from the loop; task 21 also
        // passes act "kankan".
        tap("t21");
        assertEquals("kankan", next().getStringExtra("act"));
        // Task 5 starts nothing and keeps the screen open.
        tap("t5");
        assertNull(next());
        assertFalse(a.isFinishing());
        // Tasks 32 to 34 each finish the activity, so 33 and 34 get a fresh activity with the list
        // queued again; the total zhuanIndex count id - 31 (2 for 33, 3 for 34) confirms its load.
        for (int id = 32; id <= 34; id++) {
            if (id > 32) {
                App.next("zhuanIndex", 0, "ok", list);
                open(new Intent());
                App.awaitRequests("zhuanIndex", id - 31);
            }
            tap("t" + id);
            assertTrue(a.isFinishing());
        }
    }

    /** The system calendar's events (title, dtstart), as much as CalendarHelper uses. */
    public static class Cal extends ContentProvider {
        /**
         * Static so the test can seed and inspect the same list the provider serves; the test
         * clears it itself.
         */
        static final List<ContentValues> events = new ArrayList<>();

        @Override
        public Cursor query(Uri u, String[] p, String s, String[] args, String o) {
            // Rows hold one value each, so the projection is expected to be the single dtstart
            // column; non-event uris give an empty cursor.
            MatrixCursor m = new MatrixCursor(p);
            // Events whose title equals the first selection argument, newest dtstart first.
            if (u.getPath().startsWith("/events"))
                events.stream().filter(v -> v.getAsString("title").equals(args[0])).map(v -> v.getAsLong("dtstart"))
                        .sorted(Comparator.reverseOrder()).forEach(t -> m.addRow(new Object[]{t}));
            return m;
        }

        @Override
        public Uri insert(Uri u, ContentValues v) {
            if (u.getPath().startsWith("/events")) events.add(v);
            // Only event inserts are stored, but every insert gets a uri ending in the list size
            // plus one.
            return ContentUris.withAppendedId(u, events.size() + 1);
        }

        @Override
        public int delete(Uri u, String s, String[] args) {
            // Removes every event with the given title whatever the uri, and always reports 1.
            events.removeIf(v -> v.getAsString("title").equals(args[0]));
            return 1;
        }

        @Override public boolean onCreate() { return true; }
        @Override public int update(Uri u, ContentValues v, String s, String[] args) { return 0; }
        @Override public String getType(Uri u) { return null; }
    }

    private static long events(String title) {
        return Cal.events.stream().filter(v -> title.equals(v.getAsString("title"))).count();
    }

    @Test // 3: permission asked; refused for good -> app settings; granted: calendarIndex synced (add, add when due, delete), reported
    public void calendarTask() {
        // Registers Cal under the calendar authority so the activity's calendar calls reach it.
        Robolectric.setupContentProvider(Cal.class, CalendarContract.AUTHORITY);
        Cal.events.clear();
        // Seeds one reminder 14 days before a fixed instant and an old entry at time 0.
        for (Object[] e : new Object[][]{{"签到提醒", 1893456000000L - 14 * 86400000L}, {"旧提醒", 0L}}) {
            ContentValues v = new ContentValues();
            v.put("title", (String) e[0]);
            v.put("dtstart", (Long) e[1]);
            Cal.events.add(v);
        }
        openList();
        String[] perms = {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};
        tap("签到提醒");
        click(R.id.open);
        // The open button asks for both calendar permissions with request code 1.
        ShadowActivity.PermissionsRequest pr = shadowOf(a).getLastRequestedPermission();
        assertEquals(1, pr.requestCode);
        assertArrayEquals(perms, pr.requestedPermissions);
        // Both denied (-1); the next attempt opens this app's details settings instead of asking
        // again.
        a.onRequestPermissionsResult(1, perms, new int[]{-1, -1});
        tap("签到提醒");
        click(R.id.open);
        ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
        // Granting and coming back from settings triggers two calendarIndex requests with
        // different methods.
        shadowOf(app).grantPermissions(perms);
        shadowOf(a).receiveResult(settings.intent, Activity.RESULT_OK, null);
        JSONArray req = App.awaitRequests("calendarIndex", 2);
        assertNotEquals(req.getJSONObject(0).getString("method"), req.getJSONObject(1).getString("method"));
        // After the sync one new reminder is added, the existing reminder gains a second entry and
        // the old entry is deleted: 2 seeded events become 3.
        App.waitUntil(() -> events("红包提醒") == 1 && events("签到提醒") == 2 && events("旧提醒") == 0);
        // A granted permission result syncs again (requests 3 and 4) without adding events, so the
        // count stays 3.
        a.onRequestPermissionsResult(1, perms, new int[]{0, 0});
        App.awaitRequests("calendarIndex", 4);
        assertEquals(3, Cal.events.size());
    }

    @Test // 9: zhuanVideo's ticket rides the reward video; the reward popup offers to double
    public void videoTask() {
        // The queued answer carries ticket tk9 and double 1.
        App.next("zhuanVideo", 0, "ok", "{\"ticket\":\"tk9\",\"double\":1}");
        openList();
        tap("看视频");
        App.waitUntil(() -> reward("+100"));
        // The form body asks for type 1, the ad load reports type 9, and the ticket is passed on
        // to actionReward.
        assertEquals("type=1", last("zhuanVideo").getString("body"));
        assertTrue(sent("actionLoad", "type", "9"));
        assertEquals("tk9", param("actionReward", "ticket"));
        assertEquals("0", vis(d().getWindow().getDecorView(), R.id.fanbei));
    }

    @Test // 6/11/13: videoDownIndex's dialog; the video type by id; a clicked video's ticket claims the reward, none gives the toast
    public void trialTasks() throws Exception {
        // Queues the ticket that actionClicked returns once the video is clicked.
        App.next("actionClicked", 0, "ok", "{\"ticket\":\"clk\"}");
        openList();
        // testClick on the ad SDK class makes the shown video count as clicked.
        TTAdNative.testClick = true;
        tap("试玩应用");
        App.waitUntil(() -> content("点击下面按钮"));
        // The dialog shows the coin and voucher amounts.
        assertEquals("+800 +50", dt(R.id.jine) + " " + dt(R.id.tixianquan));
        click(R.id.btn);
        // slowIdle keeps backend answers in request order along the load, click and reward chain.
        slowIdle(() -> reward("+800"));
        assertTrue(sent("actionLoad", "type", "11"));
        // The reward request posts the task id with the click ticket.
        assertEquals("id=6&ticket=clk", last("videoDownIndex").getString("body"));
        TTAdNative.testClick = false;
        // With clicks off, each task loads its ad type (16 or 20), gets no ticket, fetches
        // videoDownIndex by GET and shows the toast.
        for (String[] m : new String[][]{{"试玩游戏", "16"}, {"体验应用", "20"}}) {
            // Reset so the awaited toast has to come from this round, not an earlier one with the
            // same text.
            ShadowToast.reset();
            tap(m[0]);
            App.waitUntil(() -> content("点击下面按钮"));
            click(R.id.btn);
            App.waitUntil(() -> "请按要求完成任务".equals(App.toast()));
            assertTrue(sent("actionLoad", "type", m[1]));
            assertEquals("GET", last("videoDownIndex").getString("method"));
            // Dismissed so the next round's content wait sees the new dialog.
            d().dismiss();
        }
    }

    @Test // 15: voice/index's ticket, load and show; reward info from icpm; signed verify; popup on close; load error toast
    public void voiceTask() {
        // Queues ticket v1 for the voice/index answer.
        App.next("voice/index", 0, "ok", "{\"ticket\":\"v1\"}");
        openList();
        App.waitUntil(() -> AppConfig.userInfo != null);
        tap("语音红包");
        App.awaitRequests("voice/index", 2);
        // With the default ecpm the reward is named "金币+8提现券" with count 100; testEcpm 5 below
        // gives "金币" with count 25.
        AdReward r = SpeechVoiceSdk.getAdManger().reward;
        assertEquals("金币+8提现券 100", r.getRewardName() + " " + r.getRewardCount());
        // The body carries stepnum, tagid, icpm and ticket, and sign is the md5 of tagid followed
        // by icpm, here "test20.0".
        assertEquals("stepnum=1&tagid=test&icpm=20.0&ticket=v1&sign=" + DigestUtil.md5("test20.0"), last("voice/index").getString("body"));
        // One second of looper time lets the close callback show the reward popup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(reward("+100"));
        assertEquals("语音红包", dt(R.id.tip));
        SpeechVoiceSdk.testEcpm = 5f;
        tap("语音红包");
        // The second round sends two more voice/index requests, four in all.
        App.awaitRequests("voice/index", 4);
        r = SpeechVoiceSdk.getAdManger().reward;
        assertEquals("金币 25", r.getRewardName() + " " + r.getRewardCount());
        // testError makes the load fail, which ends in the frequency toast.
        SpeechVoiceSdk.testError = 1;
        tap("语音红包");
        App.waitUntil(() -> "广告请求频繁，请稍后重试".equals(App.toast()));
    }

    @Test // 16 (to do) opens its url; 18 (done) with no app for its url shows the toast
    public void alipayAndMeituan() {
        openList();
        // Task 16 opens its url with ACTION_VIEW once the list is loaded.
        tap("支付宝红包");
        App.waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent i = next();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("alipays://platformapi/startapp?appId=20000067", i.getDataString());
        // checkActivities(true) makes starting an unresolvable intent throw, so task 18's url with
        // no handler ends in the install toast.
        shadowOf(app).checkActivities(true);
        tap("美团红包");
        App.waitUntil(() -> "请先安装美团App".equals(App.toast()));
    }

    @Test // 25: the screenshot SDK starts with the user's id and the oaid, else the imei
    public void screenshotTask() {
        openList();
        App.waitUntil(() -> AppConfig.userInfo != null);
        // With oaid empty the imei is passed; once oaid is set it replaces imei, and started keeps
        // the last start's values.
        AppConfig.imei = "im";
        tap("截图任务");
        assertEquals("u1001", MokuHelper.started.get("userId"));
        assertEquals("im", MokuHelper.started.get("imei"));
        assertFalse(MokuHelper.started.containsKey("oaid"));
        AppConfig.oaid = "oa";
        tap("截图任务");
        assertEquals("oa", MokuHelper.started.get("oaid"));
        assertFalse(MokuHelper.started.containsKey("imei"));
    }

    @Test // 27: dialog; clicked video's ticket; no install -> coin; install reported -> budget; open app -> start; return -> end
    public void installAndTry() throws Exception {
        // Queues the click ticket c27.
        App.next("videodown2/click", 0, "ok", "{\"ticket\":\"c27\"}");
        openList();
        TTAdNative.testClick = true;
        tap("下载体验");
        // The dialog shows +200 coins and +20 vouchers.
        App.waitUntil(() -> "+200".equals(dt(R.id.jine)));
        assertEquals("+20", dt(R.id.tixianquan));
        click(R.id.btn);
        // Without an install the click ends in the coin reward popup, with ad type 25 and
        // id=27&ticket=c27 posted.
        slowIdle(() -> reward("+200"));
        assertTrue(sent("actionLoad", "type", "25"));
        assertEquals("id=27&ticket=c27", last("videodown2/index").getString("body"));
        // Installs and announces PKG, so the second round takes the install path.
        installTrialApp();
        tap("下载体验");
        App.waitUntil(() -> "+200".equals(dt(R.id.jine)));
        click(R.id.btn);
        // Here the install is reported once and the dialog switches to voucher 100 and coin 1000
        // tags.
        slowIdle(() -> "提现券:100".equals(dt(R.id.tixianquan_tag)));
        assertEquals(1, App.requests("videodown2/down").size());
        assertEquals("金币:1000", dt(R.id.jinbi_tag));
        // The third click launches PKG and reports start; resuming afterwards reports end and
        // shows the pending-reward title.
        click(R.id.btn);
        assertEquals(PKG, next().getComponent().getPackageName());
        App.awaitRequests("videodown2/start", 1);
        c.pause().resume();
        App.waitUntil(() -> "待领奖励".equals(dt(R.id.title)));
        assertTrue(last("videodown2/end").getString("body").startsWith("id=27&ticket=ticket-"));
    }

    private void setUsageAccess(int mode) {
        // Sets the usage-stats app op for this uid and package; MODE_IGNORED counts as not
        // granted.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), mode);
    }

    private void addUsage(long ms) {
        long now = System.currentTimeMillis();
        // Adds one record for PKG covering the last second with the given foreground time.
        shadowOf(app.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_BEST,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(PKG).setFirstTimeStamp(now - 1000)
                        .setLastTimeStamp(now).setTotalTimeInForeground(ms).build());
    }

    /** Starts task 30 or 31 from its dialog: ticket, install watcher, reward video, first usage report, countdown. */
    private void startTrial(String title, int id) throws Exception {
        // Waits for the prompt and +800, installs PKG before the click so the install watcher sees
        // the sticky broadcast.
        tap(title);
        App.waitUntil(() -> content("点击下方按钮"));
        assertEquals("+800", dt(R.id.jine));
        installTrialApp();
        click(R.id.btn);
        // The follow-up title shows once the trial is started: videoDown3Start for the id,
        // trialPackage set to PKG, ad type 11 for 30 or 16 for 31, and the session ticket passed
        // to videoDownIndex.
        App.waitUntil(() -> "还差一步◎即可领奖".equals(dt(R.id.title)));
        assertEquals(String.valueOf(id), param("videoDown3Start", "id"));
        assertEquals(PKG, TabTaskAcitivity.trialPackage);
        assertTrue(sent("actionLoad", "type", id == 30 ? "11" : "16"));
        assertEquals(TabTaskAcitivity.sessionTicket, param("videoDownIndex", "ticket"));
    }

    @Test // 30: usage access asked when missing; usage time reported; "time" -> countdown; returning reports again; the end -> reward
    public void appTrial30() throws Exception {
        openList();
        // Without usage access the button opens a permission dialog whose button leads to usage
        // access settings.
        setUsageAccess(AppOpsManager.MODE_IGNORED);
        tap("应用试玩");
        App.waitUntil(() -> "+800".equals(dt(R.id.jine)));
        Dialog task = d();
        click(R.id.btn);
        assertEquals("开启系统权限", dt(R.id.title));
        click(R.id.btn);
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, next().getAction());
        // The task dialog is closed before access is granted and the trial restarts.
        task.dismiss();
        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        startTrial("应用试玩", 30);
        // The first report is t=0 and the step text names 60 seconds.
        assertEquals("0", param("videoDownIndex", "t"));
        assertTrue(dt(R.id.step).contains("60秒"));
        // 20000 ms of usage is reported on return, leaving 40 seconds.
        addUsage(20000);
        c.pause().resume();
        App.waitUntil(() -> dt(R.id.step).contains("40秒"));
        assertEquals("20000", param("videoDownIndex", "t"));
        click(R.id.btn);
        assertEquals(PKG, next().getComponent().getPackageName());
        // A further 41000 ms record makes the report 61000, past 60000, which gives the reward and
        // clears trialPackage.
        addUsage(41000);
        c.pause().resume();
        App.waitUntil(() -> reward("+800"));
        assertEquals("61000", param("videoDownIndex", "t"));
        assertEquals("", TabTaskAcitivity.trialPackage);
    }

    @Test // 31: no usage access needed, the clock time is reported; no launcher -> toast; giving up clears the state
    public void appTrial31() throws Exception {
        openList();
        // Usage access is denied, yet task 31 still starts.
        setUsageAccess(AppOpsManager.MODE_IGNORED);
        startTrial("应用体验", 31);
        // Here t is elapsed clock time, under a minute right after starting.
        long t = Long.parseLong(param("videoDownIndex", "t"));
        assertTrue(t >= 0 && t < 60000);
        // Removing the launcher activity makes the open button toast instead of launching.
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName(PKG, PKG + ".Main"));
        click(R.id.btn);
        assertEquals("找不到该APP，请勿卸载", App.toast());
        // Giving up closes the dialog and blanks both statics.
        click(R.id.channel);
        assertFalse(d().isShowing());
        assertEquals("", TabTaskAcitivity.trialPackage + TabTaskAcitivity.sessionTicket);
    }

    private void expectDispatched(int id) {
        // Task 27 opens its own +200 dialog with query id=27; ids above 29 show the "点击下方按钮"
        // prompt, the others "点击下面按钮", both with videoDownIndex queried by id.
        if (id == 27) {
            App.waitUntil(() -> "+200".equals(dt(R.id.jine)));
            assertEquals("id=27", last("videodown2/index").getString("query"));
        } else {
            App.waitUntil(() -> content(id > 29 ? "点击下方按钮" : "点击下面按钮"));
            assertEquals("id=" + id, last("videoDownIndex").getString("query"));
        }
        // Dismissed so the next dispatch must show a new dialog.
        d().dismiss();
    }

    @Test // check-in (result 69): the task handed back starts: 27, 30, 31 their own flows, any other via videoDownIndex; done, its row shows so
    public void checkInStartsTheTaskHandedBack() {
        openList();
        tap("每日签到");
        // Check-in starts QianDaoDialog for result code 69.
        ShadowActivity.IntentForResult q = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(69, q.requestCode);
        assertEquals(QianDaoDialog.class.getName(), q.intent.getComponent().getClassName());
        for (int id : new int[]{27, 30, 31, 6}) {
            // Each OK result with a taskid dispatches the same way as an open with that extra.
            shadowOf(a).receiveResult(q.intent, Activity.RESULT_OK, new Intent().putExtra("taskid", id));
            expectDispatched(id);
        }
        // Opening the dialog with the same intent and pressing its button sends /signIn; after
        // resuming the row shows the finished icon.
        App.open(QianDaoDialog.class, q.intent).findViewById(R.id.btn).performClick();
        App.awaitRequests("/signIn", 1);
        c.pause().resume();
        App.waitUntil(() -> res(((ImageView) row("每日签到").findViewById(R.id.qiandao_btn)).getDrawable()) == R.drawable.task_qiandao_finish);
    }

    @Test // opened with an extra "taskid": the same dispatch on open
    public void taskIdExtraStartsTheTask() {
        // Logged in, so each open with a taskid goes straight to that task's dialog.
        App.login();
        for (int id : new int[]{27, 31, 13}) {
            open(new Intent().putExtra("taskid", id));
            expectDispatched(id);
        }
    }
}
