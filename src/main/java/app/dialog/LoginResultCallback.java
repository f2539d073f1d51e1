/*
 * Handles the server reply to OneKeyLoginHelper's token request. Errors are reported to analytics.
 * Success stores the access token in AppConfig and preferences, marks the session logged in and
 * calls the helper's listener. Both paths clear the helper's in-progress flag.
 */
package app.dialog;

import http.HttpCallback;

import android.content.Context;
import android.util.ArrayMap;

import com.umeng.analytics.MobclickAgent;

import app.common.AnalyticsEvents;
import app.common.AppUtils;
import app.common.SessionManager;
import config.AppConfig;
import prefs.PrefsHelper;

class LoginResultCallback extends HttpCallback {
    final OneKeyLoginHelper loginHelper;
    LoginResultCallback(OneKeyLoginHelper loginHelper) {
        super();
        this.loginHelper = loginHelper;
    }
    @Override
    public void onError(ArrayMap<String, Object> errorData, Context context) {
        super.onError(errorData, context);
        AnalyticsEvents.reportLoginAppError(this.loginHelper.context, 444,"极光登录接口报错");
        this.loginHelper.loginInProgress = false;
    }

    @Override
    public void onSuccess(ArrayMap<String, Object> data) {
        AppConfig.accessToken = String.valueOf(data.get("access_token"));
        PrefsHelper.getInstance(this.loginHelper.context).putString("access_token", AppConfig.accessToken);
        // The stored invitation code, which OneKeyLoginHelper sends as referrer, is removed so
        // later logins omit it.
        PrefsHelper.getInstance(this.loginHelper.context).delete("invit");

        AppConfig.loggedIn = true;
        AppUtils.showToast(this.loginHelper.context, "登录成功");
        MobclickAgent.onEvent(this.loginHelper.context, "onekey_login_ok");
        SessionManager.onLoginSuccess();
        // Clearing the flag lets OneKeyLoginHelper.startLogin run again.
        this.loginHelper.loginInProgress = false;
        if(this.loginHelper.callback != null) {
            this.loginHelper.callback.onLoginSucceeded();
        }
    }


}
