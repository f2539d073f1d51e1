/*
 * Drives two tips popups opened from a PhoneLoginActivity host: the activity-style popup started
 * by showCustomTipsDialog, and the in-page dialog from showTipsDialog. The first test reads the
 * started intent once and reopens it for each button, so every pass starts from a fresh,
 * unfinished popup. The second test counts onCancel calls across both autoDismiss settings.
 */
package cn.norlelia.wz.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.lxx.xchen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.dialog.DialogListener;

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
        // The intent is read once and reused in the loop, so both button passes open the popup
        // with the same title and message.
        Intent i = shadowOf(host).getNextStartedActivity();
        for (int button : new int[]{R.id.ok, R.id.channel}) {
            TipsDialog d = App.open(TipsDialog.class, i);
            assertEquals("余额提示", ((TextView) d.findViewById(R.id.title)).getText().toString());
            // The message is passed with <b> tags, and the view text compares equal to 余额不足, so
            // the tags do not reach the shown text.
            assertEquals("余额不足", ((TextView) d.findViewById(R.id.message)).getText().toString());
            // Back is pressed before the button so that the later isFinishing check can only come
            // from the button click.
            d.onBackPressed();
            assertFalse(d.isFinishing());
            d.findViewById(button).performClick();
            assertTrue(d.isFinishing());
        }
    }

    // The in-page popup's close closes it when autoDismiss is set; otherwise closing is left to onCancel.
    @Test
    public void closeControlClosesOnlyWhenAutoDismiss() {
        App.reset();
        BaseActivity host = App.open(PhoneLoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), PhoneLoginActivity.class));
        int[] cancels = {0};
        for (boolean auto : new boolean[]{true, false}) {
            host.showTipsDialog("t", "m", "ok", auto, new DialogListener() {
                @Override
                public void onCancel(AlertDialog dialog) {
                    cancels[0]++;
                }
            });
            Dialog d = ShadowDialog.getLatestDialog();
            d.findViewById(R.id.channel).performClick();
            // With auto true the dialog must be hidden after the close click. With auto false it
            // must still be showing.
            assertEquals(auto, !d.isShowing());
        }
        // The count is two, one per pass, so the close click reaches onCancel whether or not
        // autoDismiss closes the dialog.
        assertEquals(2, cancels[0]);
    }
}
