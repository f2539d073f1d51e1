/*
 * Resource helpers that all reach the context through ContextHolder.getContext(), so they need no
 * Context argument but depend on that holder being set.
 */
package app.common;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;

public class ResUtil {
    public static Context getContext() {
        return ContextHolder.getContext();
    }

    public static int getColor(@ColorRes int colorRes) {
        return ContextCompat.getColor(getContext(), colorRes);
    }

    /**
     * sp为单位的textSize转为 px值
     */
    public static int spToPx(int sp) {
        // Example: 14 sp at a scaledDensity of 2.0 gives 28.0, plus 0.5 is 28.5, truncated to 28;
        // the added 0.5 rounds positive values to the nearest pixel.
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return (int) (sp * displayMetrics.scaledDensity + 0.5f);
    }

    public static Resources getResources() {
        return getContext().getResources();
    }

    public static int getIdentifier(String name, String defType, String defPackage){
        // Android returns 0 when no resource matches the name, type and package.
        return getContext().getResources().getIdentifier(name, defType, defPackage);
    }
}
