package app.dialog;

import android.app.AlertDialog;

/** Dialog and login outcomes; callers override only what they need. */
public abstract class DialogListener {
    public void onPositive() {
    }

    public void onConfirm(AlertDialog dialog) {
        onPositive();
    }

    public void onCancel(AlertDialog dialog) {
    }

    public void onLoginSucceeded() {
    }

    public void onLoginFailed() {
    }
}
