/*
 * Sends a sign-in request when the button is pressed. On success the reward dialog shows the
 * returned coin and redbag, and this screen closes when that dialog completes. Error 40360 turns
 * the answer's details into a tips dialog; any other error goes to HttpCallback's default
 * handling.
 */
package cn.norlelia.wz.view.dialog;

import http.HttpCallback;
import http.HttpRequest;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.ArrayMap;
import android.view.View;

import app.dialog.DialogListener;

import cn.norlelia.wz.view.BaseActivity;
import cn.norlelia.wz.view.custom.CustomApplication;
import cn.norlelia.wz.view.tabactivity.TabTaskAcitivity;

import com.lxx.xchen.R;

/** Check-in popup. A 40360 answer hands its task (details.vdown_id) back as RESULT_OK with "taskid", or opens the task centre with it. */
public class QianDaoDialog extends BaseActivity {

    @Override
    protected void onLoadContentView() {
        setContentView(R.layout.dialog_qiandao);
    }

    @Override
    protected void onLoad(Bundle savedInstanceState) {
        findViewById(R.id.btn).setOnClickListener(this::onSignClick);
        findViewById(R.id.close).setOnClickListener(v -> finish());
    }

    private void onSignClick(View view) {
        new HttpRequest(mActivity, new HttpCallback() {
            @Override
            public void onSuccess(ArrayMap<String, Object> data) {
                // Coin goes through parseint, so a missing or non-numeric coin shows as 0.
                RewardDialog.getInstance().showReward(mActivity, 0, parseint(data.get("coin")), 0,
                        Float.parseFloat(tostring(data.get("redbag"))), "", "签到成功", new RewardDialog.ActionCallback() {
                            @Override
                            public void onComplete() {
                                finish();
                            }
                        });
            }

            @Override
            public void onError(ArrayMap<String, Object> data, Context context) {
                // Any code other than 40360 gets the default error handling, and nothing more is
                // done here.
                if (parseint(data.get("code")) != 40360) {
                    super.onError(data, context);
                    return;
                }
                ArrayMap<String, Object> details = (ArrayMap<String, Object>) data.get("details");
                // Without details or vdown_id nothing is shown, and the screen stays open for
                // another try.
                if (details == null || !details.containsKey("vdown_id"))
                    return;
                int taskId = parseint(details.get("vdown_id"));
                // The title falls back to "温馨提示" when details has none.
                String title = details.containsKey("title") ? tostring(details.get("title")) : "温馨提示";
                // autoDismiss is true, so the tips dialog closes before onConfirm, and
                // DialogListener.onConfirm goes on to onPositive.
                showTipsDialog(title, tostring(details.get("message")), "去完成", true, new DialogListener() {
                    @Override
                    public void onPositive() {
                        // If the screen just below this one is the task centre, the task id is
                        // returned to it as a result, instead of opening a second task centre.
                        if (((CustomApplication) getApplicationContext()).isPreviousActivity(TabTaskAcitivity.class)) {
                            setResult(RESULT_OK, new Intent().putExtra("taskid", taskId));
                        } else {
                            startActivity(new Intent(mActivity, TabTaskAcitivity.class).putExtra("taskid", taskId));
                        }
                        // Called in both branches, so the sign-in screen always closes after the
                        // user chooses to complete the task.
                        finish();
                    }
                });
            }
        }).request("https://api.rewards.example/earn/app/v1/system/signIn", null);
    }
}
