// Stand-in for the Cocos engine's script bridge; a game says "init" once it has loaded.
package com.cocos.lib;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class JsbBridge {
    public interface ICallback {
        void onScript(String arg0, String arg1);
    }

    /** Calls native code made to the game, in order. */
    public static final List<String[]> sentToScript = Collections.synchronizedList(new ArrayList<>());
    private static ICallback callback;

    /** Each newly set callback gets one "init" on the main looper, as its game loads. */
    public static void setCallback(ICallback cb) {
        boolean fresh = cb != null && cb != callback;
        callback = cb;
        if (fresh) new Handler(Looper.getMainLooper()).post(() -> sendToNative("init", ""));
    }

    public static void sendToNative(String arg0, String arg1) {
        if (callback != null) callback.onScript(arg0, arg1);
    }

    public static void sendToScript(String arg0, String arg1) {
        sentToScript.add(new String[]{arg0, arg1});
    }
}
