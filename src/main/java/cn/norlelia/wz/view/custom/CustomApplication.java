/*
 * Sets up process-wide state before any screen runs: the static instance and ContextHolder, the
 * login flag taken from the stored access token, then the ad, verification and analytics SDKs. A
 * lifecycle callback keeps the activity list in creation order, which isPreviousActivity and
 * finishAllExceptMain read.
 */
package cn.norlelia.wz.view.custom;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.apm.applog.AppLog;
import com.cocos.game.MainActivity;

import java.util.ArrayList;
import java.util.List;

import ad.reward.TTAdManagerHolder;
import app.common.AppUtils;
import app.common.ContextHolder;
import cn.jiguang.verifysdk.api.JVerificationInterface;
import config.AppConfig;
import prefs.PrefsHelper;
import transport.HttpClient;

/** The manifest's Application: restores the login, starts the SDKs and tracks open activities. */
public class CustomApplication extends Application {
    /**
     * Set at the start of onCreate; getAppContext returns null before that.
     */
    private static CustomApplication instance;
    /** Open activities, oldest first. */
    private final List<Activity> activities = new ArrayList<>();

    public static Context getAppContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Set first, so helpers such as AppUtils.getVersionCode can use the context during the SDK
        // setup below.
        ContextHolder.setContext(this);
        AppConfig.accessToken = PrefsHelper.getInstance(this).getString("access_token");
        // Logged in only when a token is stored; a missing, blank or "null" token counts as logged
        // out.
        AppConfig.loggedIn = !AppUtils.isEmpty(AppConfig.accessToken);
        TTAdManagerHolder.init(this);
        JVerificationInterface.init(this);
        // AppLog sends its network traffic through this HttpClient.
        AppLog.setNetworkClient(new HttpClient());
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle state) {
                // Added on create and removed on destroy, so the list follows creation order, not
                // which activity is in front.
                activities.add(activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                activities.remove(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
    }

    /** Whether the activity right below the newest one is of this class. */
    public boolean isPreviousActivity(Class<?> cls) {
        int n = activities.size();
        // With [MainActivity, TabTaskAcitivity, QianDaoDialog] open, n is 3, and index 1 matches
        // TabTaskAcitivity. The class must match exactly, so a subclass does not count.
        return n > 1 && activities.get(n - 2).getClass() == cls;
    }

    /** Finishes every open activity except the game screen. */
    public void finishAllExceptMain() {
        // Iterates over a copy, because the lifecycle callback removes activities from the list as
        // they are destroyed.
        for (Activity activity : new ArrayList<>(activities)) {
            if (!(activity instanceof MainActivity)) activity.finish();
        }
    }
}
