/*
 * Shows the phone-binding screen with a fixed title and a back button that closes it.
 */
package cn.norlelia.wz.view.activity;

import android.os.Bundle;

import cn.norlelia.wz.view.BaseActivity;

import com.lxx.xchen.R;

public class SettingPhoneActivity extends BaseActivity {

    @Override
    protected void onLoadContentView() {
        setContentView(R.layout.activity_setting_phone);
    }

    @Override
    protected void onLoad(Bundle savedInstanceState) {
        setText(R.id.title, "绑定手机号");
        // The back control only finishes this screen.
        findViewById(R.id.back).setOnClickListener(v -> finish());
    }
}
