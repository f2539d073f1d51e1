/*
 * Tests TixianForHbActivity, where hongbao is withdrawn by game level. setUp logs in, marks the
 * account bound and seeds two guide flags, and open() launches the screen and waits for the
 * balance text. The rows of cl_content are the withdrawal levels: clicking one changes the amount,
 * tips and progress, and iv_go_tixian posts to CASH. fail() queues one error answer and waits for
 * the request count to grow by one, so each check sees that answer's outcome.
 */
package cn.norlelia.wz.view.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static testing.App.text;
import static testing.App.vis;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.ArrayMap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lxx.xchen.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import app.common.OuterIdPrefs;
import cn.norlelia.wz.view.WxLoginActivity;
import cn.norlelia.wz.view.dialog.TipsDialog;
import cn.norlelia.wz.view.tabactivity.TabTaskAcitivity;
import config.AppConfig;
import testing.App;
import testing.AppTestRunner;

@RunWith(AppTestRunner.class)
public class TixianForHbActivityTest {
    private static final String CASH = "app/v1/system/cashUnion";
    private TixianForHbActivity a;
    private ActivityController<TixianForHbActivity> c;

    @Before
    public void setUp() {
        App.reset();
        App.login();
        wechat(1);
        // The flags are seeded so the first open shows point_tip and the first withdrawal shows
        // the guide cover. The tests below check that each appears only once.
        OuterIdPrefs.getInstance().putBoolean("IS_HB_TX_GUIDE", false);
        OuterIdPrefs.getInstance().putBoolean("FIRST_TIXIAN_RETURN_GAME_GUIDE", true);
    }

    private static void wechat(int has) {
        // userInfo is replaced by a map holding only has_wechat. A value of 1 lets withdrawals
        // proceed, and 0 brings up the bind prompt.
        AppConfig.userInfo = new ArrayMap<>();
        AppConfig.userInfo.put("has_wechat", has);
    }

    private void open() {
        a = (c = Robolectric.buildActivity(TixianForHbActivity.class, new Intent(RuntimeEnvironment.getApplication(), TixianForHbActivity.class)).setup()).get();
        // tv_money is filled when the level data lands, so empty text means the screen is not
        // ready yet.
        App.waitUntil(() -> text(v(R.id.tv_money)).length() > 0);
    }

    private View v(int id) {
        return a.findViewById(id);
    }

    private ViewGroup row(int i) {
        // In each row, child 0 is the selection mark, child 1 the condition text and child 2 the
        // percentage.
        return (ViewGroup) ((ViewGroup) v(R.id.cl_content)).getChildAt(i);
    }

    private static void click(View view) {
        view.performClick();
        App.idle();
    }

    private static Dialog dlg() {
        return ShadowDialog.getLatestDialog();
    }

    private static View d(int id) {
        return dlg().findViewById(id);
    }

    private static View await(int id) {
        App.waitUntil(() -> dlg() != null && dlg().isShowing() && d(id) != null);
        return d(id);
    }

    /** Queues an error for the withdrawal, submits it and lets the answer land. */
    private void fail(int code, String details) {
        int n = App.requests(CASH).size();
        App.call("POST", "/__stub/next", "{\"path\":\"" + CASH + "\",\"code\":" + code + ",\"message\":\"m" + code + "\",\"details\":" + details + "}");
        click(v(R.id.iv_go_tixian));
        // The helper waits for n + 1 requests so the caller checks the outcome of this submit, not
        // an earlier one.
        App.awaitRequests(CASH, n + 1);
    }

    @Test
    public void levelsFillAndAClickShowsTheItemsDetailWithItsFloor() {
        open();
        assertEquals("我的红包1.5元", text(v(R.id.tv_money)));
        Spanned level = (Spanned) ((TextView) v(R.id.tv_cur_level)).getText();
        ForegroundColorSpan red = level.getSpans(0, level.length(), ForegroundColorSpan.class)[0];
        // The red span covers characters 5 to 8 of 当前等级:12级, which is the 12级 part.
        assertEquals("当前等级:12级 5-8", level + " " + level.getSpanStart(red) + "-" + level.getSpanEnd(red));
        assertEquals(a.getColor(R.color.color_FF0000), red.getForegroundColor());
        assertEquals("无门槛提现", text(row(0).getChildAt(1)));
        assertEquals("游戏等级5级 20%", text(row(1).getChildAt(1)) + " " + text(row(1).getChildAt(2)));
        assertEquals("恭喜达成目标，红包可按10%全部提现至微信", text(v(R.id.tv_tip2)));
        // Row 0 starts selected, with point_tip shown and tv_tip3 gone.
        assertEquals("8 0 0", vis(v(R.id.tv_tip3), row(0).getChildAt(0), v(R.id.point_tip)));
        click(row(5));
        assertEquals("8 8 0 0", vis(v(R.id.point_tip), row(0).getChildAt(0), row(5).getChildAt(0), v(R.id.tv_tip3)));
        // Row 5 needs level 300 against the current 12, so tv_tip3 appears with the requirement.
        assertEquals("10元 提现条件:游戏等级达到300级，红包可按100%全部提现至微信 当前游戏等级:12级，进度需达到100%可提",
                text(v(R.id.tv_tixian_money)) + " " + text(v(R.id.tv_tip2)) + " " + text(v(R.id.tv_tip3)));
        // The 4% text is 12 of 300 levels.
        assertEquals("5 4%", ((ProgressBar) v(R.id.hb_tx_progress)).getProgress() + " " + text(v(R.id.tv_progress)));
        click(row(3));
        assertEquals("60 60%", ((ProgressBar) v(R.id.hb_tx_progress)).getProgress() + " " + text(v(R.id.tv_progress)));
        open();
        // A second open hides point_tip, so the tip shows only on the first open.
        assertEquals(View.GONE, v(R.id.point_tip).getVisibility());
    }

    @Test
    public void withdrawPostsTheLevelShowsTheResultThenTheGuideOnce() {
        // There are two launches. The guide cover shows after the first withdrawal and stays
        // hidden after the second.
        for (int launch = 0; launch < 2; launch++) {
            open();
            click(v(R.id.iv_go_tixian));
            View wx = await(R.id.showwx);
            // The second CASH request is the withdrawal POST. It carries pos 2 and level_id 1 for
            // the default row.
            JSONObject p = App.requests(CASH).getJSONObject(1).getJSONObject("params");
            assertEquals("2 1", p.get("pos") + " " + p.get("level_id"));
            // 0.15 is paid, so the balance goes from 1.5元 to 1.35元.
            assertEquals("0.15", text(d(R.id.money)));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertEquals(View.INVISIBLE, wx.getVisibility());
            click(d(R.id.channel));
            assertEquals(launch == 0 ? "0 0" : "8 8", vis(v(R.id.ll_guide_cover), v(R.id.iv_guide_finger)));
            click(v(R.id.ll_guide_cover));
            assertEquals("8 8", vis(v(R.id.ll_guide_cover), v(R.id.iv_guide_finger)));
            App.waitUntil(() -> text(v(R.id.tv_money)).equals("我的红包1.35元"));
            // The stub is reset so the second launch starts again from 1.5元.
            App.call("POST", "/__stub/reset", "");
        }
    }

    @Test
    public void upgradeBindPromptAndTheFastPayoutTimer() {
        open();
        click(row(5));
        click(v(R.id.iv_go_tixian));
        assertEquals("当前等级不足，快去玩游戏领过关红包吧 去升级", text(await(R.id.message)) + " " + text(d(R.id.ok)));
        Dialog up = dlg();
        // channel dismisses the upgrade prompt and keeps the screen open. ok, labelled 去升级,
        // finishes the screen.
        click(d(R.id.channel));
        assertFalse(up.isShowing() || a.isFinishing());
        click(v(R.id.iv_go_tixian));
        click(await(R.id.ok));
        assertTrue(a.isFinishing());
        wechat(0);
        open();
        click(v(R.id.iv_go_tixian));
        assertEquals("直接提现到您的微信钱包，请先绑定提现微信号", text(await(R.id.message)));
        Dialog prompt = dlg();
        click(prompt.findViewById(R.id.ok));
        assertEquals("绑定失败，请先安装微信", App.toast());
        PackageInfo wx = new PackageInfo();
        wx.packageName = "com.tencent.mm";
        wx.signatures = new Signature[]{new Signature("0102")};
        shadowOf(a.getPackageManager()).installPackage(wx);
        // The state is cleared so the prefix check reads the state written by this bind.
        AppConfig.wxAuthState = "";
        click(prompt.findViewById(R.id.ok));
        assertTrue(AppConfig.wxAuthState.startsWith("apiduanju_bind_"));
        assertFalse(prompt.isShowing());
        wechat(1);
        // Row 2 scripts the fast payout: a 10 s wait dialog that is replaced by the paid dialog
        // with its time view gone.
        click(row(2));
        click(v(R.id.iv_go_tixian));
        assertEquals("预计需10秒", text(await(R.id.time)));
        Dialog fast = dlg();
        App.waitUntil(() -> dlg() != fast);
        assertFalse(fast.isShowing());
        assertEquals(View.GONE, d(R.id.time).getVisibility());
        Dialog paid = dlg();
        pass();
        // The paid dialog is still the latest after the timer window, so the timer swaps dialogs
        // only once.
        assertSame(paid, dlg());
        click(v(R.id.iv_go_tixian));
        App.waitUntil(() -> dlg() != paid && d(R.id.time) != null);
        Dialog again = dlg();
        // The screen is destroyed before the timer ends, and no dialog follows the wait dialog.
        c.destroy();
        pass();
        assertSame(again, dlg());
    }

    /** Lets the fast payout timer's 6 s go by. */
    private static void pass() {
        // The wait uses wall-clock time, not the looper clock, and lasts 6.5 s, past the 6 s
        // timer.
        long end = System.currentTimeMillis() + 6500;
        App.waitUntil(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void clicksBeforeTheLevelsLandDoNothing() {
        // The first CASH answer is an error, so the levels never land and clicks on submit or a
        // row show no dialog.
        App.next(CASH, 1001, "", null);
        a = App.open(TixianForHbActivity.class, new Intent(RuntimeEnvironment.getApplication(), TixianForHbActivity.class));
        v(R.id.iv_go_tixian).performClick();
        row(0).performClick();
        assertNull(dlg());
    }

    @Test
    public void withdrawErrorCodes() {
        open();
        fail(40354, "{}");
        Intent tips = shadowOf(a).getNextStartedActivity();
        // 40354 starts TipsDialog as an activity carrying the message m40354.
        assertEquals(TipsDialog.class.getName() + " m40354", tips.getComponent().getClassName() + " " + tips.getStringExtra("message"));
        // Both 40305 and 1001 leave the latest dialog hidden and show no toast.
        for (int silent : new int[]{40305, 1001}) {
            fail(silent, "{}");
            assertFalse(dlg().isShowing());
            assertNull(App.toast());
        }
        fail(40306, "{}");
        // With empty details, 40306 falls back to the title 温馨提示.
        assertEquals("温馨提示 m40306 好的", text(await(R.id.title)) + " " + text(d(R.id.message)) + " " + text(d(R.id.ok)));
        click(d(R.id.ok));
        fail(12345, "{}");
        assertEquals("m12345", App.toast());
        // 40360 opens the task screen with taskid 7 from vdown_id and finishes this screen.
        fail(40360, "{\"vdown_id\":7,\"message\":\"go\"}");
        assertEquals("go", text(await(R.id.message)));
        click(d(R.id.ok));
        Intent tab = shadowOf(a).getNextStartedActivity();
        assertEquals(TabTaskAcitivity.class.getName() + " 7", tab.getComponent().getClassName() + " " + tab.getIntExtra("taskid", 0));
        assertTrue(a.isFinishing());
    }

    @Test
    public void recordsNeedTheLogin() {
        open();
        click(v(R.id.tixian_jilu));
        assertEquals(DetailActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // With loggedIn false, the records link opens WxLoginActivity instead of DetailActivity.
        AppConfig.loggedIn = false;
        click(v(R.id.tixian_jilu));
        assertEquals(WxLoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
