/*
 * Drives OneKeyLoginHelper with a listener that finishes the screen on success and ignores
 * failure, so after a failed attempt the screen stays open and its button can try again.
 */
package cn.norlelia.wz.view;

import android.os.Bundle;

import com.lxx.xchen.R;

import app.dialog.DialogListener;
import app.dialog.OneKeyLoginHelper;

/** Login screen: runs the one-key login and closes once logged in; its button runs it again. */
public class WxLoginActivity extends BaseActivity {

    private OneKeyLoginHelper loginHelper;

    @Override
    protected void onLoadContentView() {
        setContentView(R.layout.activity_wx_login);
    }

    @Override
    protected void onLoad(Bundle savedInstanceState) {
        loginHelper = new OneKeyLoginHelper(this, new DialogListener() {
            @Override
            public void onLoginSucceeded() {
                finish();
            }

            // Failure does nothing, leaving the screen and its button in place.
            @Override
            public void onLoginFailed() {
            }
        });
        findViewById(R.id.onekey_login).setOnClickListener(v -> loginHelper.startLogin());
        // preLogin runs before the first startLogin.
        loginHelper.preLogin();
        loginHelper.startLogin();
    }
}
