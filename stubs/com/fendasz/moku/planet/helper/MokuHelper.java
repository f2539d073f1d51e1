// Stand-in for the screenshot-task SDK's launcher: keeps the options it was started with.
package com.fendasz.moku.planet.helper;

import android.app.Activity;

import com.fendasz.moku.planet.entity.MokuOptions;

public final class MokuHelper {
    public static MokuOptions started;

    public static void startSdk(Activity activity, MokuOptions options) {
        started = options;
    }
}
