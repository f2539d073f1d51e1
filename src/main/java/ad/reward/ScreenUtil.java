/*
 * Reads screen sizes from the context's display metrics; dp2px defers to AppUtils.dpToPx.
 */
package ad.reward;

import android.content.Context;
import android.util.DisplayMetrics;

import app.common.AppUtils;

public class ScreenUtil {
    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getScreenWidthDp(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Rounds to the nearest dp: 1080 px at density 2.75 gives 392.7 + 0.5, truncated to 393.
        return (int) (dm.widthPixels / dm.density + 0.5f);
    }

    public static int dp2px(Context context, float dp) {
        return AppUtils.dpToPx(context, dp);
    }
}
