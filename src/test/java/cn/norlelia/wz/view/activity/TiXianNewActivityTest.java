/*
 * Exercises the withdrawal screen TiXianNewActivity against a stub backend. Each test opens the
 * screen with an act extra, waits for the coin list and userInfo, then clicks items and withdraw
 * buttons and checks dialogs, toasts, started intents and posted params. Answers are scripted
 * through next(), which queues one response for a path, so each next() call must come before the
 * click it targets. The dialog helpers read ShadowDialog's latest dialog, so every dialog check
 * applies to whichever dialog appeared last.
 */
package cn.norlelia.wz.view.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static testing.App.text;
import static testing.App.vis;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lxx.xchen.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import cn.norlelia.wz.view.WebActivity;
import cn.norlelia.wz.view.dialog.QianDaoDialog;
import cn.norlelia.wz.view.tabactivity.TabTaskAcitivity;
import config.AppConfig;
import testing.App;
import testing.AppTestRunner;

@RunWith(AppTestRunner.class)
public class TiXianNewActivityTest {
    /**
     * These are the request paths of the two withdrawal routes. reloaded() also watches CASH for
     * the GET that refetches the screen data.
     */
    private static final String CASH = "client/v1/system/cashUnion", JD = "jd/cashJdpay";
    private Application app;
    private ActivityController<TiXianNewActivity> c;
    private TiXianNewActivity a;

    @Before
    public void setUp() {
        App.reset();
        App.login();
        // The auth state is cleared so the bind test can tell whether a click wrote a new state.
        AppConfig.wxAuthState = "";
        app = RuntimeEnvironment.getApplication();
    }

    private void open(String act) {
        // setup() takes the activity through create, start and resume. The act extra, jinbi or
        // hongbao, changes which buttons and lists are shown.
        c = Robolectric.buildActivity(TiXianNewActivity.class, new Intent(app, TiXianNewActivity.class).putExtra("act", act)).setup();
        a = c.get();
        // The list rows and userInfo both fill asynchronously, so the helper waits for both before
        // any assertion runs.
        App.waitUntil(() -> ((ViewGroup) a.findViewById(R.id.tx_jinbi_list)).getChildCount() > 0 && AppConfig.userInfo != null);
        App.settle();
    }

    private void install(String pkg) {
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        p.signatures = new Signature[]{new Signature("0102")};
        // Adding the package to the shadow package manager makes the app see it as installed,
        // which moves install checks off their missing-app branch.
        shadowOf(app.getPackageManager()).installPackage(p);
    }

    private View v(int id) {
        return a.findViewById(id);
    }

    private static View d(int id) {
        return dlg().findViewById(id);
    }

    private View item(int list, int index) {
        // List items are tagged with their integer index, so index 1 is the second item.
        return v(list).findViewWithTag(index);
    }

    private View task(int list, int row) {
        // Task panels carry the string tags layout_task_0, layout_task_1 and so on, apart from the
        // integer item tags.
        return v(list).findViewWithTag("layout_task_" + row);
    }

    private void click(View view) {
        view.performClick();
        App.idle();
    }

    private static Dialog dlg() {
        return ShadowDialog.getLatestDialog();
    }

    // Waits for a shown dialog holding view id.
    private static View await(int id) {
        App.waitUntil(() -> dlg() != null && dlg().isShowing() && d(id) != null);
        return d(id);
    }

    private static void next(String path, int code, String more) {
        // Builds a body such as {"path":"jd/cashJdpay","code":40305,"message":"m40305"}. The more
        // argument is spliced in raw and must start with a comma. The message is always m followed
        // by the code, which is what the toast and dialog assertions match.
        App.call("POST", "/__stub/next", "{\"path\":\"" + path + "\",\"code\":" + code + ",\"message\":\"m" + code + "\"" + more + "}");
    }

    private Intent started() {
        return shadowOf(a).getNextStartedActivity();
    }

    private static JSONObject posted(String path) {
        JSONArray r = App.requests(path);
        // Walks back from the newest recorded request and returns the params of the latest POST.
        // The loop has no lower bound, so the path needs at least one POST on record.
        for (int i = r.size() - 1; ; i--) if ("POST".equals(r.getJSONObject(i).getString("method"))) return r.getJSONObject(i).getJSONObject("params");
    }

    private static void reloaded() {
        // The test treats a GET as the newest CASH request as the sign that the screen has
        // reloaded its data after a withdrawal.
        App.waitUntil(() -> "GET".equals(App.requests(CASH).getJSONObject(App.requests(CASH).size() - 1).getString("method")));
        App.settle();
    }

    @Test
    public void cashInfoFillsTheListsAndClicksTheChosenItem() {
        open("jinbi");
        // vis joins visibility codes, where 0 is VISIBLE and 8 is GONE. On the jinbi screen this
        // shows tx_hongbao_btn_wx and go_wx hidden and the other four shown.
        assertEquals("0 8 0 8 0 0", vis(v(R.id.tx_hongbao_btn_jd), v(R.id.tx_hongbao_btn_wx), v(R.id.tx_jinbi_btn_jd), v(R.id.go_wx), v(R.id.userinfo), v(R.id.tx_hongbao)));
        App.waitUntil(() -> ((ImageView) v(R.id.avatar)).getDrawable() != null);
        assertEquals("测试用户 每天可提现3次，到账以微信为准 12000 1.5元 ≈1.2元", text(v(R.id.wx_username)) + " " + text(v(R.id.caref_tip))
                + " " + text(v(R.id.jinbi)) + " " + text(v(R.id.hongbao)) + " " + text(v(R.id.jinbi_to_money)));
        assertEquals(2, ((ViewGroup) v(R.id.tx_jinbi_list)).getChildCount());
        assertEquals(4, ((ViewGroup) v(R.id.tx_hongbao_list)).getChildCount());
        View badge3 = item(R.id.tx_jinbi_list, 1), badge4 = item(R.id.tx_hongbao_list, 3);
        // The second jinbi item's badge shows the remaining count. The fourth hongbao item shows
        // 最高 with its zg_tag visible.
        assertEquals("今日剩2次 最高 0", text(badge3.findViewById(R.id.badge_txt)) + " " + text(badge4.findViewById(R.id.badge_txt)) + " " + vis(badge4.findViewById(R.id.zg_tag)));
        View first = item(R.id.tx_jinbi_list, 0);
        assertEquals("0 0", vis(first.findViewById(R.id.item_sel), task(R.id.tx_jinbi_list, 0)));
        // The first item starts selected with its task panel open, and the 12000 in its progress
        // matches the jinbi balance asserted above.
        assertEquals("12000/3000", text(task(R.id.tx_jinbi_list, 0).findViewById(R.id.jindu_text)));
        // Clicking the selected item clears its selection and hides its panel, so no amount is
        // chosen and the wx button answers with the choose-amount toast.
        click(first);
        assertEquals("8 8", vis(first.findViewById(R.id.item_sel), task(R.id.tx_jinbi_list, 0)));
        click(v(R.id.tx_jinbi_btn_wx));
        assertEquals("请先选择提现金额", App.toast());
    }

    @Test
    public void taskPanelShowsTheProgressOfItsCondType() {
        open("hongbao");
        int list = R.id.tx_hongbao_list_top;
        // On hongbao, the first top item is selected but task panel 0 stays gone. Selecting
        // another item reveals panel 0 with that item's progress.
        assertEquals("0 0 8", vis(v(R.id.tx_hongbao_top), item(list, 0).findViewById(R.id.item_sel), task(list, 0)));
        click(item(list, 1));
        assertEquals("8 8", vis(item(list, 0).findViewById(R.id.item_sel), task(list, 0).findViewById(R.id.btn)));
        assertEquals("1.5/1", text(task(list, 0).findViewById(R.id.jindu_text)));
        click(item(list, 2));
        // Item 2's progress is 5/20, and the description reports the gap 20 − 5 = 15.
        assertEquals("5/20", text(task(list, 0).findViewById(R.id.jindu_text)));
        assertTrue(text(task(list, 0).findViewById(R.id.showdesc)).contains("还差15关"));
        click(item(list, 3));
        // Item 3 hides panel 0 and uses panel 1 instead, a sign-in count of 3/7 whose button opens
        // QianDaoDialog.
        assertEquals(View.GONE, task(list, 0).getVisibility());
        View btn = task(list, 1).findViewById(R.id.btn);
        assertEquals("3/7 去签到", text(task(list, 1).findViewById(R.id.jindu_text)) + " " + text(btn));
        click(btn);
        assertEquals(QianDaoDialog.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void wechatWithdrawShowsThePaidResultReloadsAndReportsRisk() {
        // The stub state turns off is_open_jd before the screen loads, so the jd button of the
        // hongbao list is gone.
        App.state("{\"cash\":{\"is_open_jd\":\"false\"}}");
        open("hongbao");
        assertEquals(View.GONE, v(R.id.tx_hongbao_btn_jd1).getVisibility());
        click(v(R.id.tx_hongbao_btn_wx1));
        View wx = await(R.id.showwx);
        // The posted params show the hongbao withdrawal sends pos 2 with amount 0.3.
        assertEquals("pos=2 amount=0.3", "pos=" + posted(CASH).get("pos") + " amount=" + posted(CASH).get("amount"));
        assertEquals("已打款到您的微信钱包，请查看微信零钱明细", text(d(R.id.tip)));
        assertEquals("0 8", vis(wx, d(R.id.time)));
        // After 3 s of looper time, the showwx view turns INVISIBLE, which is code 4.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.INVISIBLE, wx.getVisibility());
        assertEquals("0.3", App.awaitRequests("getRiskWithDrawal", 1).getJSONObject(0).getJSONObject("params").get("withdrawal_amount"));
        reloaded();
        // The reloaded hongbao balance reads 1.2元, which is the earlier 1.5元 less the 0.3 paid.
        App.waitUntil(() -> "1.2元".equals(text(v(R.id.hongbao_top))));
    }

    @Test
    public void resultDialogUnderReviewAndFastPayoutSwappingToPaidAtMostTwice() throws Exception {
        open("jinbi");
        // status 2 scripts the under-review result, with tv_tips visible and a one-working-day
        // wait.
        next(CASH, 0, ",\"data\":{\"amount\":\"1\",\"status\":2}");
        click(v(R.id.tx_jinbi_btn_wx));
        await(R.id.step);
        assertEquals(View.VISIBLE, d(R.id.tv_tips).getVisibility());
        assertEquals("预计需1个工作日 我们将在1个工作日内审核并打款，请留意您的微信钱包", text(d(R.id.time)) + " " + text(d(R.id.tip)));
        click(d(R.id.channel));
        App.settle();
        // status 1 scripts the fast payout, a 10 s wait dialog that is then swapped for the paid
        // dialog.
        next(CASH, 0, ",\"data\":{\"amount\":\"1\",\"status\":1}");
        click(v(R.id.tx_jinbi_btn_wx));
        await(R.id.step);
        Dialog fast = dlg();
        assertEquals("预计需10秒", text(fast.findViewById(R.id.time)));
        // The count taken before the fast payout lets the test measure exactly two more dialogs:
        // the wait dialog and the paid one.
        int before = ShadowDialog.getShownDialogs().size();
        App.waitUntil(() -> dlg() != fast);
        assertFalse(fast.isShowing());
        assertEquals("已打款到您的微信钱包，请查看微信零钱明细", text(d(R.id.tip)));
        App.waitUntil(() -> ShadowDialog.getShownDialogs().size() == before + 2);
        // The test sleeps in real time past the 6 s payout window and then requires the count to
        // still be before + 2, so no third dialog appears.
        Thread.sleep(6500);
        App.settle();
        assertEquals(before + 2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void bindPromptNeedsWechatAndTheAuthGoesOutWithAFreshState() {
        App.state("{\"profile\":{\"has_wechat\":0}}");
        open("jinbi");
        assertEquals(View.VISIBLE, v(R.id.go_wx).getVisibility());
        click(v(R.id.tx_jinbi_btn_wx));
        // With has_wechat 0 the wx button asks the user to bind an account first.
        assertEquals("直接提现到您的微信钱包，请先绑定提现微信号", text(await(R.id.message)));
        Dialog prompt = dlg();
        click(prompt.findViewById(R.id.ok));
        // With no com.tencent.mm package installed, the bind fails with a toast and wxAuthState
        // stays empty.
        assertEquals("绑定失败，请先安装微信", App.toast());
        assertEquals("", AppConfig.wxAuthState);
        install("com.tencent.mm");
        click(prompt.findViewById(R.id.ok));
        assertFalse(prompt.isShowing());
        // Each bind start writes a state with the apiduanju_bind_ prefix. The bindwx click must
        // produce a different one, so a state is not reused.
        String state = AppConfig.wxAuthState;
        assertTrue(state.startsWith("apiduanju_bind_"));
        click(v(R.id.bindwx));
        assertTrue(AppConfig.wxAuthState.startsWith("apiduanju_bind_") && !AppConfig.wxAuthState.equals(state));
    }

    @Test
    public void errorCodesOfBothWithdrawals() {
        // com.jd.jrapp is installed up front so the jd button gets past its install prompt and
        // reaches the withdrawal request.
        install("com.jd.jrapp");
        // The same error sequence runs for both routes. The screen is reopened for each route, so
        // the first route's results do not carry over.
        for (int btn : new int[]{R.id.tx_jinbi_btn_wx, R.id.tx_jinbi_btn_jd}) {
            String path = btn == R.id.tx_jinbi_btn_wx ? CASH : JD;
            open("jinbi");
            // 40354 puts the message and title from details into a dialog whose ok closes it.
            next(path, 40354, ",\"details\":{\"count\":0,\"title\":\"T\",\"message\":\"M\"}");
            click(v(btn));
            assertEquals("M T", text(await(R.id.message)) + " " + text(d(R.id.title)));
            click(d(R.id.ok));
            assertFalse(dlg().isShowing());
            // 40305 offers 去签到, whose ok opens QianDaoDialog.
            next(path, 40305, "");
            click(v(btn));
            assertEquals("去签到", text(await(R.id.ok)));
            click(d(R.id.ok));
            assertEquals(QianDaoDialog.class.getName(), started().getComponent().getClassName());
            // 40306 uses the title from details with the response message m40306 and a 好的 button.
            next(path, 40306, ",\"details\":{\"title\":\"N\"}");
            click(v(btn));
            assertEquals("好的", text(await(R.id.ok)));
            assertEquals("N m40306", text(d(R.id.title)) + " " + text(d(R.id.message)));
            // An unlisted code such as 12345 shows its message as a toast.
            next(path, 12345, "");
            click(v(btn));
            App.waitUntil(() -> "m12345".equals(App.toast()));
            if (path.equals(CASH)) {
                // On the wx route, 40362 opens a dialog whose close leads to a second dialog
                // comparing the chosen 0.3元 with the offered 0.5. Its button reposts the
                // withdrawal with ban=1, and the screen then reloads.
                next(path, 40362, ",\"details\":{\"vdown_id\":7,\"money\":\"0.5\"}");
                click(v(btn));
                click(await(R.id.close));
                await(R.id.btn_rw);
                assertEquals("0.3元 0.5", text(d(R.id.txje)) + " " + text(d(R.id.money)));
                click(d(R.id.btn));
                App.waitUntil(() -> "1".equals(posted(CASH).get("ban")));
                reloaded();
            } else {
                // On the jd route no answer is queued here, and the click shows the authorise
                // prompt, whose ok opens the oauth link as ref.
                click(v(btn));
                assertEquals("请先去京东金融APP授权才能正常提现哦", text(await(R.id.message)));
                click(d(R.id.ok));
                assertEquals("https://jd.example/oauth?app=xchen", started().getStringExtra("ref"));
            }
            next(path, 40361, "");
            click(v(btn));
            // 40361's ok finishes the activity.
            click(await(R.id.ok));
            assertTrue(a.isFinishing());
            next(path, 40360, ",\"details\":{\"vdown_id\":7,\"message\":\"go\"}");
            click(v(btn));
            assertEquals("go", text(await(R.id.message)));
            click(d(R.id.ok));
            Intent tab = started();
            // 40360 opens TabTaskAcitivity with taskid taken from vdown_id. The assertion joins
            // class name and id, ending in ...TabTaskAcitivity7.
            assertEquals(TabTaskAcitivity.class.getName() + 7, tab.getComponent().getClassName() + tab.getIntExtra("taskid", 0));
        }
    }

    @Test
    public void balanceDialogPlaysARewardVideoThenShowsTheRewardPopup() {
        // A point of 0 leaves no coins, so the wx button shows the 余额不足 dialog.
        App.state("{\"profile\":{\"point\":0}}");
        open("jinbi");
        click(v(R.id.tx_jinbi_btn_wx));
        assertEquals("余额不足", text(await(R.id.title)));
        click(d(R.id.ok));
        // Each check advances the looper by one second until the reward video sets rewardShowing.
        App.waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return AppConfig.rewardShowing;
        });
        assertEquals("34", App.requests("actionReward").getJSONObject(0).getJSONObject("params").get("type"));
    }

    @Test
    public void jdWithdrawInstallPromptAuthorisationAndResults() throws Exception {
        open("jinbi");
        // Without com.jd.jrapp installed, the jd button toasts and its prompt opens a download
        // page in WebActivity.
        click(v(R.id.tx_hongbao_btn_jd));
        assertEquals("请先安装京东金融APP", App.toast());
        click(await(R.id.ok));
        Intent web = started();
        assertEquals(WebActivity.class.getName() + " https://u3.jr.jd.com/downloadApp/download2v.html?id=11521", web.getComponent().getClassName() + " " + web.getStringExtra("ref"));
        // A one-byte 京东金融.apk in the downloads dir makes the next prompt open that file as a
        // package-archive install instead of the web page.
        Files.write(new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "京东金融.apk").toPath(), new byte[]{1});
        click(v(R.id.tx_jinbi_btn_jd));
        click(await(R.id.ok));
        assertEquals("application/vnd.android.package-archive", started().getType());
        install("com.jd.jrapp");
        // A callback without a code is reported as a cancelled authorisation. One with a code and
        // state sends that state to jbOauthCallBack.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.jdAuthScheme + "://auth")));
        assertEquals("用户取消授权", App.toast());
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.jdAuthScheme + "://auth?code=c1&state=s1")));
        App.waitUntil(() -> "授权成功".equals(App.toast()));
        assertEquals("s1", App.requests("jbOauthCallBack").getJSONObject(0).getJSONObject("params").get("state"));
        App.settle();
        click(v(R.id.tx_jinbi_btn_jd));
        // Once authorised, the jd button shows a confirm dialog whose tv_confirm opens the double
        // link, after which the screen reloads.
        click(await(R.id.tv_confirm));
        assertEquals("https://jd.example/double", started().getDataString());
        reloaded();
        next(JD, 0, ",\"data\":{\"amount\":\"0.3\",\"status\":2}");
        click(v(R.id.tx_jinbi_btn_jd));
        // status 2 on the jd route shows the same tv_tips under-review view as on the wx route.
        assertEquals(View.VISIBLE, await(R.id.tv_tips).getVisibility());
    }

    @Test
    public void recordsAndBackAndTheScreensBehind() {
        open("jinbi");
        click(v(R.id.tixian_jilu));
        Intent rec = started();
        assertEquals(DetailActivity.class.getName() + " tixian", rec.getComponent().getClassName() + " " + rec.getStringExtra("act"));
        // This back runs before any TabTaskAcitivity is created and finishes with no result
        // intent. After one is created, the back view sets RESULT_CANCELED with an intent.
        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertNull(shadowOf(a).getResultIntent());
        Robolectric.buildActivity(TabTaskAcitivity.class).create();
        open("jinbi");
        click(v(R.id.back));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertNotNull(shadowOf(a).getResultIntent());
        // With the task screen created, 40360's ok returns RESULT_OK carrying taskid 7.
        next(CASH, 40360, ",\"details\":{\"vdown_id\":7}");
        click(v(R.id.tx_jinbi_btn_wx));
        click(await(R.id.ok));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(7, shadowOf(a).getResultIntent().getIntExtra("taskid", 0));
        // With a QianDaoDialog created, 40305's ok finishes the screen and no new activity is
        // started.
        Robolectric.buildActivity(QianDaoDialog.class).create();
        open("jinbi");
        next(CASH, 40305, "");
        click(v(R.id.tx_jinbi_btn_wx));
        click(await(R.id.ok));
        assertTrue(a.isFinishing());
        assertNull(started());
    }
}
