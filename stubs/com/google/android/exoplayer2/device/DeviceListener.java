// Stand-in for the ExoPlayer device listener type.
package com.google.android.exoplayer2.device;

public interface DeviceListener {
}
