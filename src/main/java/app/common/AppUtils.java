/*
 * Static helpers shared across the app: string emptiness, toasts and a single loading dialog, dp
 * and time formatting, query-string parts, file and clipboard output, package checks, and a cached
 * WeChat API. The loading dialog and the WeChat API are static, so there is at most one of each
 * per process, and showLoading and getWxApi replace or reuse them.
 */
package app.common;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.Settings;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

import config.AppConfig;

public class AppUtils {
    /**
     * Package names checked by isInstalled through checkWechatInstalled and
     * checkJdFinanceInstalled.
     */
    public static final String WECHAT_PACKAGE = "com.tencent.mm";
    public static final String JD_FINANCE_PACKAGE = "com.jd.jrapp";
    /**
     * The only loading dialog; showLoading hides any earlier one before making a new one.
     */
    private static Dialog loading;
    private static IWXAPI wxApi;

    /** null, blank and "null" (String.valueOf of a missing value) count as empty. */
    public static boolean isEmpty(String s) {
        // The null test comes first, so trim() is never called on null.
        return s == null || s.trim().isEmpty() || "null".equals(s);
    }

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showLoading(Context context) {
        // The old dialog is hidden first; otherwise it would stay on screen with no reference left
        // to dismiss it.
        hideLoading();
        loading = new Dialog(context);
        loading.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loading.setContentView(new ProgressBar(context));
        // This blocks only touches outside the dialog; the back key can still cancel it.
        loading.setCanceledOnTouchOutside(false);
        loading.show();
    }

    public static void hideLoading() {
        if (loading != null && loading.isShowing()) loading.dismiss();
        // Cleared even when the dialog was not showing, so the next call starts fresh.
        loading = null;
    }

    public static int dpToPx(Context context, float dp) {
        // Rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 + 0.5, truncated to 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** Query-string part "device_id=...". */
    public static String getDeviceId(Context context) {
        return "device_id=" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** Query-string parts every withdraw request carries. */
    public static String getCommonParams(Context context) {
        // The result has no leading '?' or '&', so the caller supplies the separator before it.
        return getDeviceId(context) + "&channel=" + AppConfig.channel + "&app_version=" + getVersionCode() + "&oaid=" + AppConfig.oaid;
    }

    public static int getVersionCode() {
        // Uses the application context from ContextHolder, so this needs the application to have
        // set it first.
        Context context = ContextHolder.getContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns 0 when the app's own package cannot be found.
            return 0;
        }
    }

    public static String sign(String text) {
        return DigestUtil.md5(text);
    }

    /** Seconds as mm:ss. */
    public static String formatDuration(int seconds) {
        // 125 gives "02:05"; the minutes field widens past 99, so 6000 gives "100:00".
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /** Milliseconds as HH:mm:ss. */
    public static String formatCountdown(int millis) {
        int s = millis / 1000;
        // 3,725,000 ms becomes 3725 s: 3725 / 3600 = 1, 3725 / 60 % 60 = 2, 3725 % 60 = 5, giving
        // "01:02:05". Hours are not capped at 24.
        return String.format(Locale.US, "%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    /** Writes the bitmap as a PNG into the app's Pictures folder and returns the file. */
    public static File saveBitmap(Context context, Bitmap bitmap) {
        // The millisecond timestamp in the name gives each save its own file.
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "img_" + System.currentTimeMillis() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return file;
    }

    public static void copyText(Context context, String text) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    public static byte[] bmpToBytes(Bitmap bmp, boolean recycle) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        // Recycling happens after compress, so the caller must not use the bitmap again when
        // recycle is true.
        if (recycle) bmp.recycle();
        return out.toByteArray();
    }

    private static boolean isInstalled(Context context, String pkg) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed,
            // which is turned into false.
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** quiet: no toast when WeChat is missing; otherwise msg is shown. */
    public static boolean checkWechatInstalled(Context context, boolean quiet, String msg) {
        boolean installed = isInstalled(context, WECHAT_PACKAGE);
        if (!installed && !quiet) showToast(context, msg);
        return installed;
    }

    public static boolean checkJdFinanceInstalled(Context context, String msg) {
        boolean installed = isInstalled(context, JD_FINANCE_PACKAGE);
        // Unlike the WeChat check, this always shows the message when the app is missing.
        if (!installed) showToast(context, msg);
        return installed;
    }

    public static IWXAPI getWxApi(Context context) {
        // Built lazily from the application context, so the cached API does not hold on to an
        // activity.
        if (wxApi == null) wxApi = WXAPIFactory.createWXAPI(context.getApplicationContext(), AppConfig.WX_APP_ID, true);
        return wxApi;
    }

    public static void registerWx(Context context) {
        getWxApi(context).registerApp(AppConfig.WX_APP_ID);
    }

    /** Drops the cached API so the next getWxApi builds a fresh one. */
    public static void refreshWxApi() {
        // The old API is detached before the reference is dropped.
        if (wxApi != null) wxApi.detach();
        wxApi = null;
    }
}
