package cn.norlelia.wz.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.lxx.xchen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import cn.norlelia.wz.view.dialog.TipsDialog;
import testing.App;
import testing.AppTestRunner;

@RunWith(AppTestRunner.class)
public class TipsDialogTest {
    // showCustomTipsDialog opens the popup with its title and message; back does nothing, OK and close finish it.
    @Test
    public void tipsPopupClosesOnlyByItsButtons() {
        App.reset();
        BaseActivity host = App.open(PhoneLoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), PhoneLoginActivity.class));
        host.showCustomTipsDialog("余额提示", "余额<b>不足</b>");
        Intent i = shadowOf(host).getNextStartedActivity();
        for (int button : new int[]{R.id.ok, R.id.channel}) {
            TipsDialog d = App.open(TipsDialog.class, i);
            assertEquals("余额提示", ((TextView) d.findViewById(R.id.title)).getText().toString());
            assertEquals("余额不足", ((TextView) d.findViewById(R.id.message)).getText().toString());
            d.onBackPressed();
            assertFalse(d.isFinishing());
            d.findViewById(button).performClick();
            assertTrue(d.isFinishing());
        }
    }
}
