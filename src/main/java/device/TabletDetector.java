/*
 * Classifies a device as a tablet when its screen width is at least 600 dp.
 */
package device;

import android.content.Context;
import android.util.DisplayMetrics;

public class TabletDetector {
    public static boolean isTablet(Context context) {
        // 获取显示设备的参数
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        // 计算设备的屏幕宽度（以 dp 为单位）
        float screenWidthInInches = metrics.widthPixels / metrics.density;

        // 定义一个阈值，当屏幕宽度不小于该阈值时，认为是平板设备
        float threshold = 600; // 以 dp 为单位
        // For example, 1080 px at density 3.0 gives 360 dp, so the result is false.
        return screenWidthInInches >= threshold;
    }
}
