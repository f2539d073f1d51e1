// Stand-in for the carrier one-key sign-in SDK: after init, preLogin gives 7000 and loginAuth 6000 with a fresh token.
package cn.jiguang.verifysdk.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.UUID;

public final class JVerificationInterface {
    public static boolean initSuccess;
    /** Test switch: the code loginAuth answers (6000 signs in; e.g. 6002 is the user cancelling). */
    public static int loginCode = 6000;
    /** The auth page's config last set; its custom views call their click callbacks. */
    public static JVerifyUIConfig uiConfig;

    public interface PreLoginListener {
        void onResult(int code, String msg, JSONObject data);
    }

    public interface LoginListener {
        void onResult(int code, String token, String msg, JSONObject data);
    }

    public static void init(Context context) {
        initSuccess = true;
    }

    public static boolean isInitSuccess() {
        return initSuccess;
    }

    public static boolean checkVerifyEnable(Context context) {
        return true;
    }

    public static void preLogin(Context context, int timeout, PreLoginListener l) {
        new Handler(Looper.getMainLooper()).post(() -> l.onResult(initSuccess ? 7000 : 7001,
                initSuccess ? "prelogin success" : "not init", new JSONObject()));
    }

    public static void loginAuth(Context context, boolean autoFinish, LoginListener l, AuthPageEventListener events) {
        new Handler(Looper.getMainLooper()).post(() -> {
            int code = initSuccess ? loginCode : 6001;
            l.onResult(code, code == 6000 ? UUID.randomUUID().toString() : null, code == 6000 ? "ok" : "fail", new JSONObject());
        });
    }

    public static void setCustomUIWithConfig(JVerifyUIConfig config) {
        uiConfig = config;
    }

    public static void dismissLoginAuthActivity() {
    }
}
