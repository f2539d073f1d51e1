/*
 * Gives every screen shared helpers: lenient conversion of backend map values, HTML text by view
 * id, a transparent status bar, toasts, a tips dialog and a profile refresh whose result goes to
 * the overridable setProFile. Subclasses set their layout in onLoadContentView and wire up views
 * in onLoad, so views exist by the time onLoad looks them up.
 */
package cn.norlelia.wz.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.ArrayMap;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.lxx.xchen.R;

import app.common.AppUtils;
import app.dialog.DialogListener;
import cn.norlelia.wz.view.dialog.TipsDialog;
import http.HttpCallback;
import profile.ProfileUpdater;

/** Base of every screen: onCreate calls onLoadContentView() then onLoad(Bundle). */
public class BaseActivity extends Activity {

    /**
     * Both point at this activity and are set in onCreate before the hooks run, so lambdas and
     * anonymous callbacks in subclasses can use them.
     */
    public Context mContext;
    public Activity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        mActivity = this;
        // The content view must be set before onLoad, or findViewById there returns null.
        onLoadContentView();
        onLoad(savedInstanceState);
    }

    protected void onLoadContentView() {
    }

    protected void onLoad(Bundle savedInstanceState) {
    }

    public void setStatusBarFullTransparent(boolean darkText) {
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        // Content is laid out under the status bar; getStatusBarHeight gives the padding needed to
        // clear it, and darkText switches the bar's icons to dark for light backgrounds.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | (darkText ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : 0));
    }

    public int getStatusBarHeight() {
        // Looks up the system dimension by name and returns 0 when it is absent.
        int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? getResources().getDimensionPixelSize(id) : 0;
    }

    public void showToast(String msg) {
        AppUtils.showToast(this, msg);
    }

    public void showSuccessToast(String msg) {
        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        // Same as showToast but centred on screen.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /** True for null, "" and "null", as the backend's values come. */
    public boolean strempty(Object value) {
        // The value is trimmed first, so whitespace-only values count as empty.
        return AppUtils.isEmpty(tostring(value).trim());
    }

    public String tostring(Object value) {
        // null becomes "" rather than the "null" that String.valueOf would give.
        return value == null ? "" : String.valueOf(value);
    }

    public int parseint(Object value) {
        // Numbers are truncated: 3.9 becomes 3. Strings are trimmed, so " 12 " gives 12, and
        // "1.5", "" or null give 0.
        if (value instanceof Number) return ((Number) value).intValue();
        try {
            return Integer.parseInt(tostring(value).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public int diptopx(float dp) {
        return AppUtils.dpToPx(this, dp);
    }

    /**
     * The view must be a TextView. The value is read as HTML, so "<b>5</b>" shows a bold 5 and
     * null shows nothing.
     */
    private void setHtml(View view, Object value) {
        ((TextView) view).setText(Html.fromHtml(tostring(value)));
    }

    public void setText(int id, Object value) {
        setHtml(findViewById(id), value);
    }

    public void setText(Window window, int id, Object value) {
        setHtml(window.findViewById(id), value);
    }

    public void setText(View parent, int id, Object value) {
        setHtml(parent.findViewById(id), value);
    }

    public void startActivity(Class<?> cls) {
        startActivity(new Intent(this, cls));
    }

    /** OK calls onConfirm, close calls onCancel; each closes first when autoDismiss or with no listener. */
    public void showTipsDialog(String title, String message, String button, boolean autoDismiss, DialogListener listener) {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        // Shown before the window content is set, because showing the dialog installs the
        // AlertDialog's own layout, which would otherwise overwrite dialog_tips.
        dialog.show();
        Window window = dialog.getWindow();
        // A transparent window background lets the layout's own shape show.
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setContentView(R.layout.dialog_tips);
        setText(window, R.id.title, title);
        setText(window, R.id.message, message);
        setText(window, R.id.ok, button);
        window.findViewById(R.id.ok).setOnClickListener(v -> {
            if (autoDismiss || listener == null) dialog.dismiss();
            if (listener != null) listener.onConfirm(dialog);
        });
        // The R.id.channel view is the dialog's close control. With autoDismiss false and a
        // listener, both buttons leave the dialog open and the listener receives it to close
        // itself.
        window.findViewById(R.id.channel).setOnClickListener(v -> {
            if (autoDismiss || listener == null) dialog.dismiss();
            if (listener != null) listener.onCancel(dialog);
        });
    }

    public void showCustomTipsDialog(String title, String message) {
        // This opens the TipsDialog activity rather than an in-window dialog.
        startActivity(new Intent(this, TipsDialog.class).putExtra("title", title).putExtra("message", message));
    }

    /** Fetches the profile and hands it to setProFile. */
    public void updateuser() {
        new ProfileUpdater(this, new HttpCallback() {
            @Override
            public void onSuccess(ArrayMap<String, Object> data) {
                setProFile(data);
            }
        }).update();
    }

    /**
     * Empty by default; screens that call updateuser override this to show the profile.
     */
    protected void setProFile(ArrayMap<String, Object> data) {
    }
}
