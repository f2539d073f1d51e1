package cn.norlelia.wz.view;

/** The other-login screen the one-key login page opens; it just opens. */
public class PhoneLoginActivity extends BaseActivity {
}
