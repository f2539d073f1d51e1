// Stand-in for the ExoPlayer device info type.
package com.google.android.exoplayer2.device;

public final class DeviceInfo {
}
