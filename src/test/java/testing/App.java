package testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import ad.reward.TTAdManagerHolder;
import app.common.OuterIdPrefs;
import backend.BackendServer;
import cn.norlelia.wz.view.dialog.RewardDialog;
import cn.jiguang.verifysdk.api.JVerificationInterface;
import com.baidu.mobads.sdk.api.ExpressInterstitialAd;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.cocos.lib.JsbBridge;
import com.fendasz.moku.planet.helper.MokuHelper;
import com.xlx.speech.voicereadsdk.entrance.SpeechVoiceSdk;
import config.AppConfig;
import http.HttpRequest;

/** Shared test steps: the backend stand-in on 127.0.0.1 (api.base; one per sandbox), opening screens, idling the main looper. */
public final class App {
    private static BackendServer server;

    private App() {
    }

    /** Starts the backend once, resets its state, the app's statics and the stand-ins' switches that outlive a test. */
    public static void reset() {
        if (server == null) {
            server = BackendServer.start(0);
        }
        System.setProperty("api.base", "http://127.0.0.1:" + server.port());
        call("POST", "/__stub/reset", "");
        AppConfig.userInfo = null;
        AppConfig.taskData = null;
        AppConfig.rewardShowing = false;
        AppConfig.shiwanActive = false;
        AppConfig.videoTicket = "";
        AppConfig.loggedIn = false;
        AppConfig.accessToken = "";
        TTAdNative.testError = 0;
        TTAdNative.testClick = TTAdNative.testSkip = ExpressInterstitialAd.testClick = false;
        ExpressInterstitialAd.testError = SpeechVoiceSdk.testError = 0;
        SpeechVoiceSdk.testEcpm = 20f;
        JVerificationInterface.loginCode = 6000;
        MokuHelper.started = null;
        JsbBridge.sentToScript.clear();
        ReflectionHelpers.setField(RewardDialog.getInstance(), "alertDialog", null);
        OuterIdPrefs.getInstance().putInt("JILI_REWARD_COUNT", 0);
        ReflectionHelpers.setStaticField(TTAdManagerHolder.class, "preloadStarted", false);
        ReflectionHelpers.setStaticField(TTAdManagerHolder.class, "userId", "");
        TTAdSdk.getMediationManager().preloaded.clear();
    }

    public static void login() {
        AppConfig.loggedIn = true;
        AppConfig.accessToken = "test-token";
    }

    /** The next answer to a path ending with pathEnd: an envelope with this code, message and data (JSON text or null). */
    public static void next(String pathEnd, int code, String message, String dataJson) {
        call("POST", "/__stub/next", "{\"path\":\"" + pathEnd + "\",\"code\":" + code + ",\"message\":\"" + message
                + "\",\"data\":" + (dataJson == null ? "{}" : dataJson) + "}");
    }

    /** Requests the app sent to paths ending with pathEnd, oldest first. */
    public static JSONArray requests(String pathEnd) {
        return JSON.parseArray(call("GET", "/__stub/requests?path=" + pathEnd, null));
    }

    /** Patches the backend's data (deep merge of the JSON given). */
    public static void state(String json) {
        call("POST", "/__stub/state", json);
    }

    public static String call(String method, String path, String body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + path).openConnection();
            c.setRequestMethod(method);
            if (body != null) {
                c.setDoOutput(true);
                try (OutputStream o = c.getOutputStream()) {
                    o.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                return out.toString("UTF-8");
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static <T extends Activity> T open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (background requests and loads land there). */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("condition not reached in time", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits until the app has sent n requests to paths ending with pathEnd, then lets their answers land. */
    public static JSONArray awaitRequests(String pathEnd, int n) {
        waitUntil(() -> requests(pathEnd).size() >= n);
        settle();
        return requests(pathEnd);
    }

    /** Lets answers in flight land: idles for a short while, then until no request is running. */
    public static void settle() {
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        ThreadPoolExecutor io = ReflectionHelpers.getStaticField(HttpRequest.class, "IO");
        waitUntil(() -> io.getActiveCount() == 0);
        idle();
    }

    public static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /** The visibilities of the views, space-separated. */
    public static String vis(View... vs) {
        StringBuilder b = new StringBuilder();
        for (View x : vs) b.append(x.getVisibility()).append(' ');
        return b.toString().trim();
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
