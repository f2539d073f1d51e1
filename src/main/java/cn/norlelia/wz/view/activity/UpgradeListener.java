/*
 * Positive action of the upgrade prompt: it asks the application to finish every activity except
 * the main one, using the activity only to reach the application.
 */
package cn.norlelia.wz.view.activity;

import cn.norlelia.wz.view.custom.CustomApplication;

import app.dialog.DialogListener;

class UpgradeListener extends DialogListener {
    final TixianForHbActivity activity;

    UpgradeListener(TixianForHbActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onPositive() {
        CustomApplication app = (CustomApplication) activity.getApplicationContext();
        
        app.finishAllExceptMain();
    }
}
