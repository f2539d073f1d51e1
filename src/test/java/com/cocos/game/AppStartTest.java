/*
 * Starts the app the way a launcher would, with Robolectric's native graphics so drawing produces
 * real pixels. The activity class is taken from the launch intent the package manager resolves,
 * and that activity is run through setup. The test waits on MainActivity's initok flag and settles
 * pending requests before checking the splash view and the ad preload list. It then walks the view
 * tree for visible texts and renders the decor view into a bitmap written as a PNG.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.mediation.MediationPreloadRequestInfo;
import com.cocos.lib.JsbBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.stream.Collectors;

import cn.norlelia.wz.view.custom.CustomApplication;
import testing.App;
import testing.AppTestRunner;

/** The start: the backend stand-in, then the manifest's launcher activity with its Application (logged in: the ad preload runs); prints texts, saves target/start.png. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    @Test
    public void launcherStartsAndTheGameSaysInit() throws Exception {
        // reset must come before login, because reset clears loggedIn and the access token that
        // login sets.
        App.reset();
        App.login();
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof CustomApplication);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the manifest's launcher entry. The cast in the wait below still
        // needs it to be MainActivity.
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        App.waitUntil(() -> ((MainActivity) activity).initok);
        App.settle();
        assertEquals(View.GONE, activity.findViewById(com.lxx.xchen.R.id.splash).getVisibility());
        // Each preload is printed as its user ID followed by a space. The expected text therefore
        // means exactly two requests: the first for u1001, the second with no user ID set, which
        // prints as null.
        assertEquals("u1001 null ", TTAdSdk.getMediationManager().preloaded.stream().map(i -> ((MediationPreloadRequestInfo) i).adSlot.userID + " ").collect(Collectors.joining()));

        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println("Screen " + cls.getName() + " texts:" + texts);
        System.out.println("Told the game: " + JsbBridge.sentToScript.stream().map(a -> a[0] + "(" + a[1] + ")").reduce((a, b) -> a + ", " + b).orElse(""));
        // EXACTLY specs at 1080x1920, plus a layout of the same size, give the view tree a fixed
        // frame whatever the sandbox display is. The bitmap below has the same size, so nothing is
        // clipped.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must already exist.
        // try-with-resources closes the file even if compress throws.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Walks the tree depth-first in child order. isShown leaves out text views that are hidden
     * themselves or sit under a hidden ancestor. Each text is appended as " [text]".
     */
    private static void collect(View v, StringBuilder out) {
        if (v instanceof TextView && v.isShown()) {
            out.append(" [").append(((TextView) v).getText()).append(']');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
