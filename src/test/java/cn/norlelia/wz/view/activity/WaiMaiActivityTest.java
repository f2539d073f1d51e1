/*
 * Checks WaiMaiActivity, which fetches a QR image through zhuan/mp and saves it on request.
 * open(n) waits for the n-th zhuan/mp request since reset and asserts that the loading dialog is
 * hidden. This means each open in the second test also proves that its answer hides the loading,
 * whether it is success, an error code or HTTP 500.
 */
package cn.norlelia.wz.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.widget.ImageView;

import com.lxx.xchen.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import testing.App;
import testing.AppTestRunner;

@RunWith(AppTestRunner.class)
public class WaiMaiActivityTest {
    @Before
    public void setUp() {
        App.reset();
        App.login();
    }

    private WaiMaiActivity open(int n) {
        WaiMaiActivity a = App.open(WaiMaiActivity.class, new Intent());
        // n counts requests since reset, so the repeated opens in one test pass 1, 2 and 3.
        App.awaitRequests("zhuan/mp", n);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        return a;
    }

    @Test
    public void qrImageLoadsAndSaves() {
        WaiMaiActivity a = open(1);
        ImageView ewm = a.findViewById(R.id.ewm);
        App.waitUntil(() -> ewm.getDrawable() != null);
        a.findViewById(R.id.save_ewm).performClick();
        assertEquals("保存成功", App.toast());
        // Exactly one file lands in the app's pictures dir.
        assertEquals(1, a.getExternalFilesDir(Environment.DIRECTORY_PICTURES).list().length);
        a.findViewById(R.id.back).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void loadingHidesOnEveryAnswerAndSaveWaitsForAUrl() {
        // An empty url gives no image, so the save click that follows shows no toast.
        App.next("zhuan/mp", 0, "", "{\"url\":\"\"}");
        open(1).findViewById(R.id.save_ewm).performClick();
        assertNull(App.toast());
        App.next("zhuan/mp", 40306, "活动已结束", null);
        open(2);
        assertEquals("活动已结束", App.toast());
        // An HTTP 500 with no body must still hide the loading dialog, which open(3) checks.
        App.call("POST", "/__stub/next", "{\"path\":\"zhuan/mp\",\"http_status\":500}");
        open(3);
    }
}
