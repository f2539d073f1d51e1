/*
 * Drives a one-key phone-number login through the JVerificationInterface SDK. preLogin records in
 * AppConfig.preLoginType whether pre-fetching succeeded. startLogin then builds the custom auth
 * page and either reports failure at once or opens the SDK auth page. onLoginAuthResult sends a
 * returned token to the server through LoginResultCallback. The loginInProgress flag, shared with
 * LoginResultCallback, drops repeat startLogin calls while a login runs.
 */
package app.dialog;

import http.HttpRequest;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.jiguang.verifysdk.api.AuthPageEventListener;
import cn.jiguang.verifysdk.api.JVerificationInterface;
import cn.jiguang.verifysdk.api.JVerifyUIConfig;
import cn.jiguang.verifysdk.api.PrivacyBean;
import cn.norlelia.wz.view.PhoneLoginActivity;

import com.lxx.xchen.R;
import com.umeng.analytics.MobclickAgent;

import app.common.AppUtils;
import config.AppConfig;
import prefs.PrefsHelper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class OneKeyLoginHelper {
    /**
     * Kept in a field so the auth-page event listener in startLogin can re-add, show or hide it.
     */
    private ImageView loginButton;
    Context context;
    DialogListener callback;
    /**
     * Set by startLogin and cleared by its failure path, by onLoginAuthResult and by
     * LoginResultCallback; while it is true, startLogin returns at once.
     */
    boolean loginInProgress = false;

    public OneKeyLoginHelper(Context ctx, DialogListener listener) {
        this.context = ctx;
        this.callback = listener;
    }

    public void preLogin() {
        // Passes 3000 as the SDK timeout. The static result handler only records the outcome in
        // AppConfig.preLoginType, which startLogin reads later.
        JVerificationInterface.preLogin(this.context, 3000, (code, msg, data) -> OneKeyLoginHelper.onPreLoginResult(code, msg, data));
    }



    /**
     * Creates four custom views, the two privacy links and the page layout, and installs them as
     * the SDK's custom UI; startLogin calls it before loginAuth.
     */
    private void buildAuthUi() {
        ImageView backButton = new ImageView(this.context);
        backButton.setImageResource(R.drawable.back);
        int padding = this.dipToPx(10);
        backButton.setPadding(padding, padding, padding, padding);
        // The explicit width and height below replace WRAP_CONTENT.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.width = this.dipToPx(44);
        params.height = this.dipToPx(44);
        backButton.setLayoutParams(params);
        ImageView numberTag = new ImageView(this.context);
        numberTag.setImageResource(R.drawable.onekey_number_tag);
        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.width = this.dipToPx(134);
        params.height = this.dipToPx(21);
        params.topMargin = this.dipToPx(170);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        numberTag.setLayoutParams(params);
        this.loginButton = new ImageView(this.context);
        this.loginButton.setImageResource(R.drawable.onekey_login_btn_nocheck_bg);
        // The width is set to 330 dp just below, in place of MATCH_PARENT.
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.width = this.dipToPx(330);
        buttonParams.height = this.dipToPx(42);
        // Uses the same 315 vertical offset as setLogBtnOffsetY below, so this image lines up with
        // the SDK login button.
        buttonParams.topMargin = this.dipToPx(315);
        buttonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        this.loginButton.setLayoutParams(buttonParams);
        // The button is hidden when privacy is already checked.
        this.loginButton.setVisibility(AppConfig.privacyChecked ? View.GONE : View.VISIBLE);
        ImageView otherLoginButton = new ImageView(this.context);
        otherLoginButton.setImageResource(R.drawable.onekey_other_btn);
        buttonParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.width = this.dipToPx(201);
        buttonParams.height = this.dipToPx(20);
        buttonParams.topMargin = this.dipToPx(380);
        buttonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        otherLoginButton.setLayoutParams(buttonParams);
        ImageView otherLogo = new ImageView(this.context);
        otherLogo.setImageResource(R.drawable.onekey_login_oher_logo);
        RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        logoParams.width = this.dipToPx(153);
        logoParams.height = this.dipToPx(130);
        logoParams.topMargin = this.dipToPx(420);
        logoParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        otherLogo.setLayoutParams(logoParams);
        List<PrivacyBean> privacyList = new ArrayList<>();
        privacyList.add(new PrivacyBean("\u300A\u7528\u6237\u534F\u8BAE\u300B", "https://docs.example/xieyi/user_agreement.html", ""));
        privacyList.add(new PrivacyBean("\u300A\u9690\u79C1\u653F\u7B56\u300B", "https://docs.example/xieyi/privacy.html", ""));
        // The privacy checkbox starts in the AppConfig.privacyChecked state, the same flag that
        // sets the custom login image's visibility above. The other-login image opens
        // PhoneLoginActivity, and the logo dismisses the auth page.
        JVerificationInterface.setCustomUIWithConfig(new JVerifyUIConfig.Builder().setLogoImgPath("ic_launcher_r").setLogoWidth(74).setLogoHeight(74).setStatusBarTransparent(true).setStatusBarDarkMode(true).setNavColor(Color.parseColor("#FFF0F5FF")).setNavText("").setNavReturnImgPath("back").setAuthBGImgPath("onekey_bg").setNavReturnBtnWidth(24).setNavReturnBtnHeight(24).setNavReturnBtnOffsetX(10).setNavReturnBtnOffsetY(10).setLogBtnText("").setLogBtnImgPath("login_go").setLogBtnWidth(326).setLogBtnHeight(42).setLogBtnOffsetY(315).setAppPrivacyColor(Color.parseColor("#848484"), Color.parseColor("#848484")).setPrivacyUnderlineText(false).setUncheckedImgPath("onekey_login_check_no").setCheckedImgPath("onekey_login_check_ok").setPrivacyState(AppConfig.privacyChecked).setPrivacyTextSize(12).setPrivacyCheckboxSize(16).setPrivacyTopOffsetY(580).setPrivacyOffsetX(15).setPrivacyNameAndUrlBeanList(privacyList).setPrivacyNavColor(Color.parseColor("#ffffff")).setPrivacyNavTitleTextColor(Color.parseColor("#333333")).setPrivacyNavTitleTextSize(18).setPrivacyNavReturnBtn(backButton).setPrivacyStatusBarColorWithNav(true).setPrivacyStatusBarDarkMode(true).setPrivacyNavTitleTextBold(true).setNumberColor(Color.parseColor("#323232")).setNumberSize(32).setNumberTextBold(false).setNumFieldOffsetY(201).setSloganTextColor(Color.parseColor("#848484")).setSloganTextSize(12).setSloganOffsetY(252).addCustomView(numberTag, false, (context, view) -> OneKeyLoginHelper.onTagViewClick(context, view)).addCustomView(this.loginButton, false, (context, view) -> OneKeyLoginHelper.onLoginButtonClick(context, view)).addCustomView(otherLoginButton, true, (context, view) -> openPhoneLogin(context, view)).addCustomView(otherLogo, true, (context, view) -> dismissAuthPage(context, view)).build());
    }

    /**
     * Starts PhoneLoginActivity from the helper's stored context.
     */
    private void openPhoneLogin(Context ctx, View v){
        context.startActivity(new Intent(context, PhoneLoginActivity.class));
    }


    /**
     * Returns at once while a login is running; otherwise the flag stays set until a result or
     * failure path clears it.
     */
    public void startLogin() {
        if(this.loginInProgress) {
            return;
        }

        this.loginInProgress = true;
        this.buildAuthUi();
        MobclickAgent.onEvent(this.context, "onekey_login");

        // Falls back when pre-login did not return 7000, the SDK is not initialized or
        // checkVerifyEnable returns false. The listener then gets onLoginFailed and no auth page
        // is opened.
        if(AppConfig.preLoginType == 2 ||

                !JVerificationInterface.isInitSuccess() ||
                !JVerificationInterface.checkVerifyEnable(this.context)) {
            MobclickAgent.onEvent(this.context, "onekey_login_fails");
            this.loginInProgress = false;
            if(this.callback != null) {
                this.callback.onLoginFailed();
            }

            return;
        }

        // The auth result goes to onLoginAuthResult; the listener below reacts only to page event
        // codes 7 and 6.
        JVerificationInterface.loginAuth(this.context, true, (code, token, msg, data) -> onLoginAuthResult(code, token, msg, data), new AuthPageEventListener() {
            @Override
            public void onEvent(int code, String msg) {
                if(code == 7 && OneKeyLoginHelper.this.loginButton != null) {
                    // Removing and re-adding puts the image last among the parent's children, so
                    // it draws above views added after it, and then it is shown.
                    RelativeLayout parent = (RelativeLayout)OneKeyLoginHelper.this.loginButton.getParent();
                    parent.removeView(OneKeyLoginHelper.this.loginButton);
                    parent.addView(OneKeyLoginHelper.this.loginButton);
                    OneKeyLoginHelper.this.loginButton.setVisibility(View.VISIBLE);
                }

                if(code == 6 && OneKeyLoginHelper.this.loginButton != null) {
                    // Code 6 undoes code 7 by hiding the image.
                    OneKeyLoginHelper.this.loginButton.setVisibility(View.GONE);
                }
            }
        });
    }

    private static void onPreLoginResult(int code, String msg, JSONObject data) {
        // Any code other than 7000 stores 2, which makes startLogin fail at once.
        AppConfig.preLoginType = code == 7000 ? 1 : 2;
    }

    private static void dismissAuthPage(Context context, View v) {
        // Closes the SDK auth page; the logo's click handler.
        JVerificationInterface.dismissLoginAuthActivity();
    }

    private static void onTagViewClick(Context context, View v) {
    }

    private static void onLoginButtonClick(Context context, View v){
    }

    /**
     * Handles the SDK auth result: code 6000 carries a token for the server, and any other code
     * ends the attempt.
     */
    private void onLoginAuthResult(int code, String token, String msg, JSONObject data) {
        // On 6000 the token goes to the server. A stored invitation code is added as referrer,
        // and the device id string is appended after "&".
        if(code == 6000) {
            String invitationCode  = PrefsHelper.getInstance(context).getString("invit");
            // For example, token t1 with stored code 42 sends code=t1&referrer=42& followed by the
            // device id string; with no stored code it sends code=t1& and the device id.
            new HttpRequest(context, new LoginResultCallback(this)).request("https://api.example/earn/app/v1/user/JgLogin", "code=" + URLEncoder.encode(token) + (AppUtils.isEmpty(invitationCode) ? "" : "&referrer="+URLEncoder.encode(invitationCode)) + "&" + AppUtils.getDeviceId(this.context));
            // The flag is cleared once the request is issued; LoginResultCallback clears it again
            // when the reply arrives.
            this.loginInProgress = false;
            return;
        }

        MobclickAgent.onEvent(this.context, "onekey_login_fails");
        this.loginInProgress = false;
        // Code 6002 still logs the failure event and clears the flag, but it does not call
        // onLoginFailed.
        if(code != 6002 && this.callback != null) {
            this.callback.onLoginFailed();
        }
    }

    protected int dipToPx(int dpValue) {
        // Converts dp to pixels through AppUtils using the helper's context.
        return AppUtils.dpToPx(this.context, dpValue);
    }



}
