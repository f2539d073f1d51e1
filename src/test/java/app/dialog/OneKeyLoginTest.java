/*
 * Exercises the one-key login flow. The login screen sends a JgLogin request with the carrier
 * token and the stored invitation code, saves the returned access token and closes. The helper
 * test covers failed SDK init, a non-success login code, overlapping starts, a backend error and
 * the switch to phone login. The verification SDK is steered through static fields on
 * JVerificationInterface. A shadow of the analytics agent records each event id joined with its
 * error_code, so the backend failure can be awaited.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.umeng.analytics.MobclickAgent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cn.jiguang.verifysdk.api.JVerificationInterface;
import cn.norlelia.wz.view.PhoneLoginActivity;
import cn.norlelia.wz.view.WxLoginActivity;
import config.AppConfig;
import prefs.PrefsHelper;
import testing.App;
import testing.AppTestRunner;

@RunWith(AppTestRunner.class)
@Config(shadows = OneKeyLoginTest.Umeng.class)
public class OneKeyLoginTest {
    /**
     * Each entry is an event id with its error_code appended, such as LoginAppError444.
     */
    static final List<String> events = new ArrayList<>();

    @Implements(MobclickAgent.class)
    public static class Umeng {
        @Implementation
        protected static void onEventObject(Context c, String id, Map<String, Object> m) {
            events.add(id + m.get("error_code"));
        }
    }

    private Activity a;
    private final StringBuilder log = new StringBuilder();

    @Before
    public void setUp() {
        App.reset();
        AppConfig.preLoginType = 0;
        JVerificationInterface.initSuccess = true;
        events.clear();
        // A plain host activity for the helper and for checking which screen it starts next.
        a = App.open(Activity.class, null);
    }

    // The login screen signs in with the carrier token and the stored invitation code, then closes.
    @Test
    public void loginScreenSignsInAndCloses() {
        PrefsHelper.getInstance(a).putString("invit", "INV9");
        WxLoginActivity w = App.open(WxLoginActivity.class, new Intent(a, WxLoginActivity.class));
        JSONObject p = App.awaitRequests("JgLogin", 1).getJSONObject(0).getJSONObject("params");
        // The carrier token sent as code is 36 characters long.
        assertEquals(36, p.getString("code").length());
        assertEquals("INV9", p.getString("referrer"));
        App.waitUntil(w::isFinishing);
        assertEquals("登录成功", App.toast());
        assertTrue(AppConfig.loggedIn && AppConfig.accessToken.startsWith("token-"));
        // The token is persisted as well as kept in AppConfig.
        assertEquals(AppConfig.accessToken, PrefsHelper.getInstance(a).getString("access_token"));
        // The invitation code is emptied once it has been sent.
        assertEquals("", PrefsHelper.getInstance(a).getString("invit"));
        assertEquals(1, AppConfig.preLoginType);
    }

    // Fast failures, cancel without failure, one run at a time, backend error 444, other-login view.
    @Test
    public void loginRules() {
        OneKeyLoginHelper h = new OneKeyLoginHelper(a, new DialogListener() {
            @Override
            public void onLoginSucceeded() {
                log.append("ok ");
            }

            @Override
            public void onLoginFailed() {
                log.append("fail ");
            }
        });
        // With SDK init failed, preLogin records type 2 and startLogin fails at once. Forcing type
        // 1 still fails while init is false, which gives two failures.
        JVerificationInterface.initSuccess = false;
        h.preLogin();
        App.idle();
        assertEquals(2, AppConfig.preLoginType);
        h.startLogin();
        AppConfig.preLoginType = 1;
        h.startLogin();
        assertEquals("fail fail ", log.toString());
        JVerificationInterface.initSuccess = true;
        // Login code 6002 ends without calling either listener method; the log is unchanged after
        // settle().
        JVerificationInterface.loginCode = 6002;
        h.startLogin();
        App.settle();
        assertEquals("fail fail ", log.toString());
        JVerificationInterface.loginCode = 6000;
        // Two back-to-back starts produce a single JgLogin request and one success.
        h.startLogin();
        h.startLogin();
        App.waitUntil(() -> log.toString().endsWith("ok "));
        assertEquals(1, App.awaitRequests("JgLogin", 1).size());
        // Queues the next JgLogin answer as code 40001 with message "bad". The helper is expected
        // to toast the message and report LoginAppError with code 444.
        App.next("JgLogin", 40001, "bad", null);
        h.startLogin();
        App.waitUntil(() -> events.contains("LoginAppError444"));
        // The backend error adds nothing to the listener log, which still reads fail, fail, ok.
        assertEquals("bad fail fail ok ", App.toast() + " " + log);
        // The third custom view in the SDK's UI config starts the phone login screen.
        JVerificationInterface.uiConfig.customViews.get(2).performClick();
        assertEquals(PhoneLoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
