/*
 * Robolectric tests for ShareDialog: each test opens the dialog through App.open and waits for one
 * "appShare" backend request before touching any view. The first test registers a "com.tencent.mm"
 * package, so the dialog finds the chat app installed. It then swaps AppUtils' private static
 * wxApi for a dynamic proxy that stores each sendReq argument in req, and checks the page, text,
 * thumbnail and scene for both share buttons, the clipboard text of the link button, and which
 * control closes the dialog. The second test leaves the package absent and passes a "zhuli" extra
 * to check the invite layout and the failure toast.
 */
package cn.norlelia.wz.view.dialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.TextView;

import com.lxx.xchen.R;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import app.common.AppUtils;
import config.AppConfig;
import testing.App;
import testing.AppTestRunner;

@RunWith(AppTestRunner.class)
public class ShareDialogTest {
    /**
     * Last request the proxy saw in sendReq; JUnit builds a new test instance per test, so it
     * starts null each time and stays null if nothing is sent.
     */
    private SendMessageToWX.Req req;

    /**
     * Runs both before and after each test, so App.reset and AppUtils.refreshWxApi also run once a
     * test that planted a proxy into wxApi has ended.
     */
    @Before
    @After
    public void setUp() {
        App.reset();
        AppUtils.refreshWxApi();
    }

    private ShareDialog open(Intent i) {
        ShareDialog d = App.open(ShareDialog.class, i);
        // One appShare request means the dialog's share data has been asked for before any button
        // is clicked.
        App.awaitRequests("appShare", 1);
        return d;
    }

    @Test
    public void sharesTheServedPageToWechatMomentsAndClipboard() throws Exception {
        PackageInfo wx = new PackageInfo();
        wx.packageName = "com.tencent.mm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wx);
        ShareDialog d = open(new Intent());
        // The field is replaced after the dialog is open; the proxy answers false for boolean
        // methods and null for the rest, so sendReq reports failure yet the request is still
        // captured.
        Field api = AppUtils.class.getDeclaredField("wxApi");
        api.setAccessible(true);
        api.set(null, Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class[]{IWXAPI.class}, (p, m, a) -> {
            if (m.getName().equals("sendReq")) req = (SendMessageToWX.Req) a[0];
            return m.getReturnType() == boolean.class ? false : null;
        }));
        // The click is repeated inside waitUntil until the proxy has captured a request, instead
        // of relying on a single click.
        App.waitUntil(() -> {
            d.findViewById(R.id.wechat).performClick();
            return req != null;
        });
        WXWebpageObject page = (WXWebpageObject) req.message.mediaObject;
        assertEquals("https://share.example/invite?uid=u1001", page.webpageUrl);
        assertEquals("一起来玩赚红包|我在玩消消乐领红包，快来帮我助力", req.message.title + "|" + req.message.description);
        assertArrayEquals(AppUtils.bmpToBytes(((BitmapDrawable) d.getDrawable(R.drawable.ic_wx_share_logo)).getBitmap(), false), req.message.thumbData);
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals("apiduanju_share", AppConfig.shareChannel);
        // The moments button overwrites req, so only the scene is checked again, now the timeline
        // scene instead of the session scene.
        d.findViewById(R.id.pyq).performClick();
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        d.findViewById(R.id.lianjie).performClick();
        ClipboardManager cm = (ClipboardManager) d.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("一起来玩赚红包https://share.example/invite?uid=u1001", cm.getPrimaryClip().getItemAt(0).getText().toString());
        // Back does not close the dialog; only the channel button finishes it.
        d.onBackPressed();
        assertFalse(d.isFinishing());
        d.findViewById(R.id.channel).performClick();
        assertTrue(d.isFinishing());
    }

    @Test
    public void withoutWechatItToastsAndZhuliShowsTheInvite() {
        // An empty "zhuli" value is enough to switch to the invite title and show zhuli_desc.
        ShareDialog d = open(new Intent().putExtra("zhuli", ""));
        assertEquals("邀请好友助力", ((TextView) d.findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, d.findViewById(R.id.zhuli_desc).getVisibility());
        d.findViewById(R.id.wechat).performClick();
        d.findViewById(R.id.pyq).performClick();
        // With no chat app installed, each share button toasts once (two in all), and req stays
        // null because this test installs no proxy.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("分享失败，请先安装微信", App.toast());
        assertEquals(null, req);
    }
}
