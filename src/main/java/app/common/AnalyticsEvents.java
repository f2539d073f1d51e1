/*
 * Sends analytics events through Umeng's MobclickAgent. Each static method reports one fixed event
 * name. Events without attributes go through onEvent. Events with attributes are packed into a
 * fresh map of boxed values and passed to onEventObject. The methods share no state and need no
 * call order, but each needs a Context for the SDK call.
 */
package app.common;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsEvents {


    /**
     * The outcome flag, method type and error pair are sent together as one CpAd event;
     * reportXxlAd uses the same four keys under its own event name, so the two can be compared
     * attribute by attribute.
     */
    public static void reportCpAd(Context context, boolean ad_state, String methodType, int error_code, String error_msg) {
        Map<String, Object> params = new HashMap<>();
        params.put("ad_state", ad_state);
        params.put("methodType", methodType);
        params.put("error_code", error_code);
        params.put("error_msg", error_msg);

        MobclickAgent.onEventObject(context, "CpAd", params);
    }

    public static void reportJdAppInstall(Context context) {
        // Bare event: only the name is recorded, so counts are all it carries.
        MobclickAgent.onEvent(context, "JdAppInstall");
    }

    public static void reportJdDoubleBtnClick(Context context) {
        MobclickAgent.onEvent(context, "JdDoubleBtnClick");
    }

    public static void reportJdDoubleDialogShow(Context context) {
        MobclickAgent.onEvent(context, "JdDoubleDialogShow");
    }

    public static void reportJdTxBtnClick(Context context) {
        MobclickAgent.onEvent(context, "JdTxBtnClick");
    }

    /**
     * Launch and login failures carry the same error_code and error_msg pair and differ only in
     * event name.
     */
    public static void reportLaunchAppError(Context context, int error_code, String error_msg) {
        Map<String, Object> params = new HashMap<>();
        params.put("error_code", error_code);
        params.put("error_msg", error_msg);
        MobclickAgent.onEventObject(context, "LaunchAppError", params);
    }

    public static void reportLoginAppError(Context context, int error_code, String error_msg) {
        Map<String, Object> params = new HashMap<>();
        params.put("error_code", error_code);
        params.put("error_msg", error_msg);
        MobclickAgent.onEventObject(context, "LoginAppError", params);
    }

    public static void reportTixianPageShow(Context context) {
        MobclickAgent.onEvent(context, "TixianPageShow");
    }

    /**
     * The seconds the video was shown are reported under the key "video_during".
     */
    public static void reportVideoAdClose(Context context, int seconds) {
        Map<String, Object> params = new HashMap<>();
        params.put("video_during", seconds);
        MobclickAgent.onEventObject(context, "VideoAdClose", params);
    }

    public static void reportVideoAdEnd(Context context) {
        MobclickAgent.onEvent(context, "VideoAdEnd");
    }

    /**
     * load_state sits next to the error pair, so successful loads are reported under the same
     * event name as failures and told apart by the flag.
     */
    public static void reportVideoAdLoad(Context context, boolean load_state, int error_code, String error_msg) {
        Map<String, Object> params = new HashMap<>();
        params.put("load_state", load_state);
        params.put("error_code", error_code);
        params.put("error_msg", error_msg);
        MobclickAgent.onEventObject(context, "VideoAdLoad", params);

    }

    /**
     * Like reportVideoAdLoad, but for the show step, with the flag under show_state.
     */
    public static void reportVideoAdShow(Context context, boolean show_state, int error_code, String error_msg) {
        Map<String, Object> params = new HashMap<>();
        params.put("show_state", show_state);
        params.put("error_code", error_code);
        params.put("error_msg", error_msg);
        MobclickAgent.onEventObject(context, "VideoAdShow", params);
    }

    public static void reportVideoAdSkip(Context context) {
        MobclickAgent.onEvent(context, "VideoAdSkip");
    }

    /**
     * Same attribute layout as reportCpAd, sent under the XxlAd event name.
     */
    public static void reportXxlAd(Context context, boolean ad_state, String methodType, int error_code, String error_msg) {
        Map<String, Object> params = new HashMap<>();
        params.put("ad_state", ad_state);
        params.put("methodType", methodType);
        params.put("error_code", error_code);
        params.put("error_msg", error_msg);

        MobclickAgent.onEventObject(context, "XxlAd", params);
    }

    /**
     * Both codes go to the SDK as integers, unchanged; the event name here starts in lower case,
     * unlike the others.
     */
    public static void reportLlxSceneReport(Context context, int scene_type, int opera_type) {
        Map<String, Object> params = new HashMap<>();
        params.put("scene_type", scene_type);
        params.put("opera_type", opera_type);

        MobclickAgent.onEventObject(context, "llxSceneReport", params);
    }

}
