/*
 * Holds process-wide mutable state in static fields that screens, requests and ad code read and
 * write directly, with no locking and nothing persisted here.
 */
package config;

import android.util.ArrayMap;

/** App-wide state. accessToken and loggedIn are restored by CustomApplication.onCreate. */
public class AppConfig {
    public static final String WX_APP_ID = "YOUR_WX_APP_ID";

    public static boolean adsEnabled = true;
    public static ArrayMap<String, Object> userInfo;
    public static ArrayMap<String, Object> taskData;
    public static String channel = "";
    public static boolean fullScreenVideoFlag = false;
    public static boolean rewardShowing = false;
    public static int rewardLimit = 3;
    public static String fanbeiText = "看视频奖励翻倍";
    public static boolean privacyChecked = false;
    /** 0 before preLogin answers, 1 when it succeeded, 2 when it failed. */
    public static int preLoginType = 0;
    /**
     * HttpRequest sends this as the token header whenever it is non-empty.
     */
    public static String accessToken = "";
    public static boolean loggedIn = false;
    public static String wxAuthState = "";
    public static String shareChannel = "";
    public static String jdFinanceApkUrl = "";
    public static String jdAuthScheme = "jdauthxchen";
    public static String devToken = "";
    public static String oaid = "";
    public static String imei = "";
    public static String videoTicket = "";
    /**
     * Set while a trial task runs; GameFinishedRunnable refuses another start until endShiwan or
     * the closing of the reward popup clears it.
     */
    public static boolean shiwanActive = false;
}
