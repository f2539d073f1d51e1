/*
 * Opens app screens for a logged-in user and checks their titles and the content their intents
 * supply. It also checks that every concrete Activity under src/main/java is declared in the
 * manifest. A VIEW intent on AppConfig.jdAuthScheme must resolve to TiXianNewActivity in
 * single-top mode. The check-in dialog is covered for both its reward and its task-redirect
 * answers. Requests reach a stub backend through App helpers. A POST to /__stub/next queues the
 * next answer for a path, which the task test uses to force a 40360 reply.
 */
package cn.norlelia.wz.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import com.lxx.xchen.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import cn.norlelia.wz.view.activity.DetailActivity;
import cn.norlelia.wz.view.activity.SettingPhoneActivity;
import cn.norlelia.wz.view.activity.TiXianNewActivity;
import cn.norlelia.wz.view.activity.WebDouYinActivity;
import cn.norlelia.wz.view.activity.ZhuanPanActivity;
import cn.norlelia.wz.view.dialog.QianDaoDialog;
import cn.norlelia.wz.view.tabactivity.TabTaskAcitivity;
import config.AppConfig;
import testing.App;
import testing.AppTestRunner;

@RunWith(AppTestRunner.class)
public class ScreensTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // A fresh app state with a logged-in user, so every screen opens as it would after
        // sign-in.
        App.reset();
        App.login();
    }

    private static String text(Activity a, int id) {
        // Fails with a cast or null error if the id is not a TextView on that screen.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    // Each screen opened by class shows its layout with what its intent gave it; the manifest declares them all.
    @Test
    public void screensOpenFromTheirIntents() throws Exception {
        // The act extra selects which detail list opens; "kankan" must give the expected title.
        assertEquals("看看赚明细", text(App.open(DetailActivity.class, new Intent(app, DetailActivity.class).putExtra("act", "kankan")), R.id.title));
        assertEquals("绑定手机号", text(App.open(SettingPhoneActivity.class, new Intent(app, SettingPhoneActivity.class)), R.id.title));
        assertEquals("抖音", text(App.open(WebDouYinActivity.class, new Intent(app, WebDouYinActivity.class)), R.id.title));
        assertEquals("幸运转盘", text(App.open(ZhuanPanActivity.class, new Intent(app, ZhuanPanActivity.class)), R.id.title));
        // The title and ref extras become the screen's title text and the URL the WebView loads.
        WebActivity web = App.open(WebActivity.class, new Intent(app, WebActivity.class).putExtra("title", "京东金融").putExtra("ref", "https://u3.jr.jd.com/x"));
        assertEquals("京东金融", text(web, R.id.title));
        assertEquals("https://u3.jr.jd.com/x", shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());

        // The path is relative to the working directory, so the test must run from the module
        // root.
        Path root = Paths.get("src/main/java");
        List<String> undeclared;
        try (Stream<Path> files = Files.walk(root)) {
            undeclared = files.filter(f -> f.toString().endsWith(".java"))
                    .map(f -> root.relativize(f).toString().replace(".java", "").replace('/', '.'))
                    .filter(n -> {
                        try {
                            // Loads without initialising, so static blocks of the scanned classes
                            // do not run.
                            Class<?> c = Class.forName(n, false, getClass().getClassLoader());
                            // Only concrete Activity subclasses other than BaseActivity need a
                            // manifest entry.
                            if (!Activity.class.isAssignableFrom(c) || Modifier.isAbstract(c.getModifiers()) || c == BaseActivity.class) return false;
                            // An undeclared activity makes getActivityInfo throw, which the catch
                            // turns into a listed class.
                            app.getPackageManager().getActivityInfo(new ComponentName(app, n), 0);
                            return false;
                        } catch (Exception e) {
                            // Any failure counts as undeclared, including a file path that does
                            // not load as a class name.
                            return true;
                        }
                    }).collect(Collectors.toList());
        }
        // Comparing the string form puts the offending class names into the failure message.
        assertEquals("[]", undeclared.toString());
        // The callback URI's scheme alone must route to TiXianNewActivity.
        ResolveInfo jd = app.getPackageManager().resolveActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.jdAuthScheme + "://auth?code=1")), 0);
        assertEquals(TiXianNewActivity.class.getName(), jd.activityInfo.name);
        // Single-top lets a callback reach an already open instance of that screen.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, jd.activityInfo.launchMode);
    }

    // The check-in button posts, the reward shows in the reward popup; a second check-in shows the backend's refusal.
    @Test
    public void checkInShowsItsReward() {
        QianDaoDialog qd = App.open(QianDaoDialog.class, new Intent(app, QianDaoDialog.class));
        // The button sends the check-in request; the reward popup then shows +100 from the stub's
        // answer.
        qd.findViewById(R.id.btn).performClick();
        assertEquals("POST", App.awaitRequests("/signIn", 1).getJSONObject(0).getString("method"));
        Dialog reward = ShadowDialog.getLatestDialog();
        assertTrue(reward.isShowing());
        assertEquals("+100", ((TextView) reward.findViewById(R.id.jinbi)).getText().toString());
        // The second check-in gets the backend's refusal, which appears as a toast.
        qd.findViewById(R.id.btn).performClick();
        App.awaitRequests("/signIn", 2);
        assertEquals("今天已经签到过了", App.toast());
    }

    // 40360 with details.vdown_id: from the task centre the id goes back as its result 69; elsewhere the task centre opens with it.
    @Test
    public void checkInTaskAnswerLeadsToTheTask() {
        // Queues a 40360 answer for the next /signIn, carrying vdown_id 5 and the tip message. It
        // is queued again before the second check-in.
        Runnable answer = () -> App.call("POST", "/__stub/next", "{\"path\":\"/signIn\",\"code\":40360,\"message\":\"m\",\"details\":{\"vdown_id\":5,\"message\":\"先完成任务\"}}");
        answer.run();
        QianDaoDialog alone = App.open(QianDaoDialog.class, new Intent(app, QianDaoDialog.class));
        confirmTask(alone);
        // Opened on its own, the dialog starts TabTaskAcitivity with taskid 5.
        Intent next = shadowOf(alone).getNextStartedActivity();
        assertEquals(TabTaskAcitivity.class.getName(), next.getComponent().getClassName());
        assertEquals(5, next.getIntExtra("taskid", -1));

        answer.run();
        TabTaskAcitivity tab = App.open(TabTaskAcitivity.class, new Intent(app, TabTaskAcitivity.class));
        // Robolectric only records this start. The recorded intent is then used to open the dialog
        // as the tab would.
        tab.startActivityForResult(new Intent(tab, QianDaoDialog.class), 69);
        ShadowActivity.IntentForResult sent = shadowOf(tab).getNextStartedActivityForResult();
        QianDaoDialog qd = App.open(QianDaoDialog.class, sent.intent);
        confirmTask(qd);
        assertTrue(qd.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(qd).getResultCode());
        // Handing the dialog's result back to the tab must make it request /videoDownIndex with
        // id=5.
        shadowOf(tab).receiveResult(sent.intent, shadowOf(qd).getResultCode(), shadowOf(qd).getResultIntent());
        assertEquals("id=5", App.awaitRequests("/videoDownIndex", 1).getJSONObject(0).getString("query"));
    }

    private static void confirmTask(QianDaoDialog qd) {
        qd.findViewById(R.id.btn).performClick();
        // The tips dialog appears only after the /signIn answer arrives, so the test waits for it
        // to show.
        App.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog tips = ShadowDialog.getLatestDialog();
        assertEquals("先完成任务", ((TextView) tips.findViewById(R.id.message)).getText().toString());
        // Confirming the tips dialog triggers the redirect that each caller then checks.
        tips.findViewById(R.id.ok).performClick();
    }
}
