/*
 * Runs on the UI thread after the script reports init. It hides the splash, marks init as done,
 * and turns background music on only when the "musicclose" preference is empty. It calls resume at
 * most once, guarded by the loaddata flag.
 */
package com.cocos.game;

import app.common.AppUtils;

import prefs.PrefsHelper;

class InitRunnable implements Runnable {
    final JsCallback jsCallback;

    InitRunnable(JsCallback jsCallback) {
        this.jsCallback = jsCallback;
    }

    @Override
    public void run() {

        jsCallback.mainActivity.hideSplash();
        jsCallback.mainActivity.initok = true;
        jsCallback.mainActivity.setBackMusicOn(AppUtils.isEmpty(PrefsHelper.getInstance(jsCallback.mainActivity.mContext).getString("musicclose")));

        // Setting loaddata before resume makes any later init message skip a second resume.
        if (!jsCallback.mainActivity.loaddata) {
            jsCallback.mainActivity.loaddata = true;
            jsCallback.mainActivity.resume();
        }
    }


}
