// Stand-in for the one-key sign-in SDK's auth page config and its Builder.
package cn.jiguang.verifysdk.api;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Most Builder setters in this stub ignore their arguments and only return the builder, so the
 * built config holds just the custom views; the SDK applies those settings to the auth page.
 */
public class JVerifyUIConfig {
    public final List<View> customViews = new ArrayList<>();

    public interface CustomViewClickCallback {
        void onClicked(Context context, View view);
    }

    public static class Builder {
        private final JVerifyUIConfig c = new JVerifyUIConfig();

        /**
         * The click goes through the view's own OnClickListener, and a true finishFlag calls
         * dismissLoginAuthActivity, which does nothing in this stub, so the auth page is not
         * closed as it is in the SDK.
         */
        public Builder addCustomView(View view, boolean finishFlag, CustomViewClickCallback cb) {
            view.setOnClickListener(v -> {
                cb.onClicked(v.getContext(), v);
                if (finishFlag) JVerificationInterface.dismissLoginAuthActivity();
            });
            c.customViews.add(view);
            return this;
        }

        public JVerifyUIConfig build() { return c; }

        public Builder setLogoImgPath(String s) { return this; }
        public Builder setLogoWidth(int v) { return this; }
        public Builder setLogoHeight(int v) { return this; }
        public Builder setStatusBarTransparent(boolean b) { return this; }
        public Builder setStatusBarDarkMode(boolean b) { return this; }
        public Builder setNavColor(int v) { return this; }
        public Builder setNavText(String s) { return this; }
        public Builder setNavReturnImgPath(String s) { return this; }
        public Builder setAuthBGImgPath(String s) { return this; }
        public Builder setNavReturnBtnWidth(int v) { return this; }
        public Builder setNavReturnBtnHeight(int v) { return this; }
        public Builder setNavReturnBtnOffsetX(int v) { return this; }
        public Builder setNavReturnBtnOffsetY(int v) { return this; }
        public Builder setLogBtnText(String s) { return this; }
        public Builder setLogBtnImgPath(String s) { return this; }
        public Builder setLogBtnWidth(int v) { return this; }
        public Builder setLogBtnHeight(int v) { return this; }
        public Builder setLogBtnOffsetY(int v) { return this; }
        public Builder setAppPrivacyColor(int base, int link) { return this; }
        public Builder setPrivacyUnderlineText(boolean b) { return this; }
        public Builder setUncheckedImgPath(String s) { return this; }
        public Builder setCheckedImgPath(String s) { return this; }
        public Builder setPrivacyState(boolean b) { return this; }
        public Builder setPrivacyTextSize(int v) { return this; }
        public Builder setPrivacyCheckboxSize(int v) { return this; }
        public Builder setPrivacyTopOffsetY(int v) { return this; }
        public Builder setPrivacyOffsetX(int v) { return this; }
        public Builder setPrivacyNameAndUrlBeanList(List<PrivacyBean> list) { return this; }
        public Builder setPrivacyNavColor(int v) { return this; }
        public Builder setPrivacyNavTitleTextColor(int v) { return this; }
        public Builder setPrivacyNavTitleTextSize(int v) { return this; }
        public Builder setPrivacyNavReturnBtn(View v) { return this; }
        public Builder setPrivacyStatusBarColorWithNav(boolean b) { return this; }
        public Builder setPrivacyStatusBarDarkMode(boolean b) { return this; }
        public Builder setPrivacyNavTitleTextBold(boolean b) { return this; }
        public Builder setNumberColor(int v) { return this; }
        public Builder setNumberSize(int v) { return this; }
        public Builder setNumberTextBold(boolean b) { return this; }
        public Builder setNumFieldOffsetY(int v) { return this; }
        public Builder setSloganTextColor(int v) { return this; }
        public Builder setSloganTextSize(int v) { return this; }
        public Builder setSloganOffsetY(int v) { return this; }
    }
}
