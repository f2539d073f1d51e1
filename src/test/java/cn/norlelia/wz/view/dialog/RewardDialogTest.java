/*
 * Tests the RewardDialog singleton shown over a MainActivity host. show() clears userInfo, calls
 * showReward and waits until userInfo is refilled, so checks read the popup after the user data
 * has loaded. v(), text() and img() read views through the singleton, and cb counts onComplete
 * calls in ended. The tests cover the shown amounts and images, the close countdown, the
 * stored-tid rise, the progress image links, the reward-count reset on close and video doubling.
 */
package cn.norlelia.wz.view.dialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.*;
import android.view.*;
import android.widget.*;

import com.cocos.game.MainActivity;
import com.lxx.xchen.R;

import org.junit.*;
import org.junit.runner.RunWith;

import java.time.Duration;
import java.util.Locale;

import app.common.OuterIdPrefs;
import cn.norlelia.wz.view.activity.*;
import config.AppConfig;
import prefs.PrefsHelper;
import testing.App;
import testing.AppTestRunner;

@RunWith(AppTestRunner.class)
public class RewardDialogTest {
    private MainActivity main;
    private int ended;
    /**
     * The callback counts onComplete calls, which tests check after closes and progress clicks.
     */
    private final RewardDialog.ActionCallback cb = new RewardDialog.ActionCallback() {
        @Override
        public void onComplete() {
            ended++;
        }
    };

    @Before
    public void setUp() {
        App.reset();
        main = App.open(MainActivity.class, new Intent());
    }

    private void show(int fanbei, int jinbi, float suipian, float redbag, String tid) {
        AppConfig.userInfo = null;
        RewardDialog.getInstance().showReward(main, fanbei, jinbi, suipian, redbag, tid, "恭喜", cb);
        App.waitUntil(() -> AppConfig.userInfo != null);
        App.settle();
    }

    private View v(int id) {
        return RewardDialog.getInstance().findView(id);
    }

    private String text(int... ids) {
        StringBuilder b = new StringBuilder();
        for (int id : ids) b.append(((TextView) v(id)).getText()).append('|');
        return b.toString();
    }

    private int img(int id) {
        // The helper returns the resource id the drawable was created from, so images are compared
        // by R.drawable id.
        return shadowOf(((ImageView) v(id)).getDrawable()).getCreatedFromResId();
    }

    private String openProgress() {
        v(R.id.jindu_img).performClick();
        Intent i = shadowOf(main).getNextStartedActivity();
        return i.getComponent().getClassName() + i.getStringExtra("act");
    }

    private void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void close() {
        // The 3 s of looper time run out the countdown before close is clicked.
        idle(3000);
        v(R.id.channel).performClick();
    }

    @Test
    public void showRewardFillsThePopupAndCountsDownToClose() {
        // The German locale prints 0.5 as 0,5, so the expected 0.5 checks that amounts are
        // formatted without the default locale.
        Locale.setDefault(Locale.GERMANY);
        StringBuilder counted = new StringBuilder();
        RewardDialog.getInstance().showReward(main, 0, 100, 0, 0.5f, "", "恭喜", cb);
        ((TextView) v(R.id.channel)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence t, int a, int b, int c) {}
            public void onTextChanged(CharSequence t, int a, int b, int c) {}
            public void afterTextChanged(Editable t) {
                counted.append(t);
            }
        });
        App.waitUntil(() -> AppConfig.userInfo != null);
        App.settle();
        // 12000 coins of the 50000 goal leave 38000 to reach 5元.
        assertEquals("+100|0.5|恭喜|12000/50000|还差38000金币即可提现5元|", text(R.id.jinbi, R.id.tixianquan, R.id.tip, R.id.jindu_text, R.id.suipian_tip));
        assertEquals(R.drawable.deifen_5, img(R.id.tag_img));
        assertEquals(R.drawable.deifen_show_xianjin_5, img(R.id.jindu_img));
        assertEquals(View.GONE, v(R.id.tisheng_old).getVisibility());
        App.waitUntil(() -> ((ViewGroup) v(R.id.ad)).getChildCount() > 0);
        idle(3000);
        assertEquals("3s2s1s", counted.toString());
        assertTrue(AppConfig.rewardShowing);
        v(R.id.channel).performClick();
        assertFalse(RewardDialog.getInstance().alertDialog.isShowing());
        assertFalse(AppConfig.rewardShowing);
        assertEquals(1, ended);
    }

    @Test
    public void storedTidRisesTheRewardOnce() {
        PrefsHelper.getInstance(main).putString("dbiddingtid", "t9");
        show(0, 100, 0, 0.5f, "");
        assertEquals("tid=t9&coin=100&redbag=0.5", App.requests("riseIndex").getJSONObject(0).getString("body"));
        // Stored tid t9 raises 100 to 150 and 0.5 to 0.75, a factor of 1.5, with the old amounts
        // shown beside them.
        assertEquals("+150|0.75|金币:100|红包(元):0.5|", text(R.id.jinbi, R.id.tixianquan, R.id.jinbi_old, R.id.tixianquan_old));
        for (int id : new int[]{R.id.ts_tag, R.id.ts_tag_jinbi, R.id.ts_tag_tixianquan}) assertEquals(View.VISIBLE, v(id).getVisibility());
        assertEquals(View.GONE, v(R.id.deifen_jindu).getVisibility());
        show(0, 100, 0, 0, "");
        // The second show sends no second rise request, so the stored tid raises only once.
        assertEquals(1, App.requests("riseIndex").size());
        assertEquals(View.GONE, v(R.id.tisheng_old).getVisibility());
    }

    @Test
    public void tagImageFollowsTheShownAmounts() {
        // Each case lists the coin flag, suipian, redbag and expected tag image. Coins alone give
        // image 1, suipian 2 and redbag 3, while 4 to 7 cover the pairs and all three.
        int[][] cases = {{1, 0, 0, R.drawable.deifen_1}, {0, 1, 0, R.drawable.deifen_2}, {0, 0, 1, R.drawable.deifen_3},
                {1, 1, 0, R.drawable.deifen_4}, {1, 0, 1, R.drawable.deifen_5}, {0, 1, 1, R.drawable.deifen_6}, {1, 1, 1, R.drawable.deifen_7}};
        for (int[] c : cases) {
            RewardDialog.getInstance().showReward(main, 0, c[0] * 10, c[1], c[2], "", "", cb);
            assertEquals(c[3], img(R.id.tag_img));
        }
    }

    @Test
    public void progressImageOpensRecordsOrWithdrawAndEndsThePopup() {
        show(0, 0, 2, 0, "");
        assertEquals("2.5/10|集齐10枚手机碎片，免费兑换手机|", text(R.id.jindu_text, R.id.suipian_tip));
        // The suipian reward links to DetailActivity with act suipian, and the coin reward links
        // to TiXianNewActivity with act jinbi. Each click ends the popup.
        assertEquals(DetailActivity.class.getName() + "suipian", openProgress());
        assertFalse(AppConfig.rewardShowing);
        show(0, 10, 0, 0, "");
        assertEquals(TiXianNewActivity.class.getName() + "jinbi", openProgress());
        assertFalse(RewardDialog.getInstance().alertDialog.isShowing());
        assertEquals(2, ended);
    }

    @Test
    public void closingAtTheLimitResetsTheCountAndLoadsInterstitial18() {
        show(0, 10, 0, 0, "");
        close();
        App.settle();
        // One close raises JILI_REWARD_COUNT from 0 to 1.
        assertEquals(1, OuterIdPrefs.getInstance().getInt("JILI_REWARD_COUNT", 0));
        // The count is set to 2 so the next close reaches the limit. That close resets the count
        // to 0 and loads one interstitial of type 18.
        OuterIdPrefs.getInstance().putInt("JILI_REWARD_COUNT", 2);
        show(0, 10, 0, 0, "");
        close();
        // The default of 9 makes a missing key fail the check instead of passing as 0.
        assertEquals(0, OuterIdPrefs.getInstance().getInt("JILI_REWARD_COUNT", 9));
        App.settle();
        assertEquals(1, App.requests("actionLoad").stream().filter(r -> r.toString().contains("type=18")).count());
    }

    @Test
    public void doublingReplacesThePopupWithTheVideoReward() {
        show(1, 300, 0, 0, "tk1");
        assertEquals(View.VISIBLE + " 看视频奖励翻倍|", v(R.id.fanbei).getVisibility() + " " + text(R.id.fanbei_text));
        // The double button requests a type 1 reward with ticket tk1, then shows the video's
        // reward, +100 and 0.1, and hides itself.
        v(R.id.fanbei).performClick();
        App.waitUntil(() -> "+100|0.1|".equals(text(R.id.jinbi, R.id.tixianquan)));
        assertTrue(App.requests("actionReward").getJSONObject(0).getString("query").matches(".*type=1&.*ticket=tk1"));
        assertTrue(App.requests("actionLoad").toString().contains("type=1\""));
        assertEquals(View.GONE, v(R.id.fanbei).getVisibility());
        close();
        assertEquals(1, ended);
    }
}
