/*
 * Static no-op handlers for ExoPlayer DeviceListener callbacks; both ignore every argument and
 * return at once.
 */
package app.exo;

import com.google.android.exoplayer2.device.DeviceInfo;
import com.google.android.exoplayer2.device.DeviceListener;

public final class DeviceListenerHelper {

    public static void onDeviceInfoChanged(DeviceListener deviceListener, DeviceInfo deviceInfo) {
        // Do nothing.
    }

    public static void onDeviceVolumeChanged(
            DeviceListener deviceListener, int volume, boolean muted) {
        // Do nothing.
    }

}
