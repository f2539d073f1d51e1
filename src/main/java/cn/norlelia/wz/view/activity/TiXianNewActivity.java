/*
 * Runs a withdrawal screen with two grids of selectable amounts: a jinbi grid built from items_1
 * and a hongbao grid built from items_2. loadCashInfo fetches both from the server on every resume
 * and after every successful submission, then rebuilds the grids and re-clicks the remembered
 * selections. Each item click keeps one selection per grid and can open a per-row task panel that
 * shows progress toward the item's condition. Withdraw buttons check WeChat binding or the Jd app,
 * then send the selected jine through submitCashUnion or submitJdWithdraw, whose error codes lead
 * to sign-in, task, reward-video or retry dialogs. clickCount, firstLoad and the pending*Reset
 * flags coordinate the automatic re-selection, and a shared Timer swaps result dialogs.
 */
package cn.norlelia.wz.view.activity;

import http.HttpCallback;
import http.HttpRequest;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.norlelia.wz.view.BaseActivity;
import cn.norlelia.wz.view.WebActivity;
import cn.norlelia.wz.view.custom.CustomApplication;
import cn.norlelia.wz.view.dialog.QianDaoDialog;
import cn.norlelia.wz.view.dialog.RewardDialog;
import cn.norlelia.wz.view.tabactivity.TabTaskAcitivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.lxx.xchen.R;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import ad.reward.RewardVideoLoader;
import ad.reward.ScreenUtil;

import app.common.AnalyticsEvents;
import app.common.ApkInstaller;
import app.common.AppUtils;

import app.dialog.DialogListener;

import config.AppConfig;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Selection is kept as list indexes, where -1 means none. Each item view is tagged with its
 * Integer index, so findViewWithTag can find the selected view again after the grid is rebuilt.
 * Rows are tagged "layout_h_n" and task panels "layout_task_n".
 */
public class TiXianNewActivity extends BaseActivity {


    /**
     * Overwritten in onLoad from the "act" extra. With "jinbi", the hongbao grid goes into
     * tx_hongbao and the first jinbi item is pre-selected. Any other value uses tx_hongbao_top and
     * pre-selects the first hongbao item.
     */
    private String channel = "jinbi";
    /**
     * Index into hongbaoItems, or -1. Every hongbao withdraw handler shows a toast instead of
     * submitting while it is -1.
     */
    private int selectedHongbaoIndex = -1;
    /**
     * Cleared and refilled from items_2 on each successful load. Entries carry keys such as jine,
     * badge, tip, num, cond and cond_type.
     */
    private List<ArrayMap<String, Object>> hongbaoItems = new ArrayList<>();
    /**
     * Index into jinbiItems, or -1. It is read only by the two jinbi button handlers, which submit
     * with pos 1.
     */
    private int selectedJinbiIndex = -1;
    /**
     * Cleared and refilled from items_1 on each successful load.
     */
    private List<ArrayMap<String, Object>> jinbiItems = new ArrayList<>();
    /**
     * Counts selecting clicks since the last load. A click on the already selected item deselects
     * it only when this is at least 3, so the programmatic clicks after a reload re-apply the
     * selection instead of toggling it off.
     */
    private int clickCount = 0;
    /**
     * Set on first load when channel isn't "jinbi" and after a successful pos 2 submission. The
     * next loadCashInfo success turns it into selectedHongbaoIndex = 0 and clears it.
     */
    private boolean pendingHongbaoReset = false;
    /**
     * Set on first load when channel is "jinbi" and after a successful pos 1 submission. It is
     * consumed the same way, becoming selectedJinbiIndex = 0.
     */
    private boolean pendingJinbiReset = false;
    /**
     * Stored from sign_in_days on each load and passed to refreshHongbaoList, which feeds it into
     * the sign-in task panels.
     */
    private int signInDays = 0;
    /**
     * Distinguishes the very first loadCashInfo success, which starts clickCount at 2 instead of
     * 0.
     */
    private boolean firstLoad = true;


    /**
     * When the previous activity is TabTaskAcitivity, returns RESULT_CANCELED with an empty
     * Intent, so that caller receives no taskid. In every case the screen then finishes. This
     * matches onBackPressed.
     */
    private void onBackClick(View v) {
        if (((CustomApplication) getApplicationContext()).isPreviousActivity(TabTaskAcitivity.class)) {
            setResult(RESULT_CANCELED, new Intent());
        }
        finish();
    }

    /**
     * Opens DetailActivity with act set to "tixian".
     */
    private void openRecordList(View v) {
        Intent intent = new Intent(mActivity, DetailActivity.class);
        intent.putExtra("act", "tixian");
        startActivity(intent);
    }

    /**
     * Unless has_wechat in the cached user info parses to 1, offers to bind WeChat first; the
     * confirm branch repeats onBindWechat and then dismisses the dialog. With WeChat bound, it
     * needs a hongbao selection and sends that item's jine with pos 2 through withdrawCash.
     */
    private void onWechatHongbaoWithdraw(View v) {
        if (parseint(AppConfig.userInfo.get("has_wechat")) != 1) {
            showTipsDialog("提示", "直接提现到您的微信钱包，请先绑定提现微信号", "去绑定", false, new DialogListener() {
                @Override
                public void onConfirm(AlertDialog dialog) {
                    // The early return happens before dismiss, so the dialog stays open when the
                    // install check fails.
                    if (!AppUtils.checkWechatInstalled(mContext, false, "绑定失败，请先安装微信")) return;
                    bindPending = true;
                    AppUtils.showLoading(mContext);
                    // nextInt(899999999) yields 0 to 899999998, so the added suffix always has
                    // nine digits, from 100000000 to 999999998.
                    String state = "apiduanju_bind_" + (new SecureRandom().nextInt(899999999) + 100000000);
                    // The same state goes into the request and into AppConfig.wxAuthState, so the
                    // response handler elsewhere can match the two.
                    AppConfig.wxAuthState = state;
                    SendAuth.Req req = new SendAuth.Req();
                    req.scope = "snsapi_userinfo";
                    req.state = state;
                    AppUtils.getWxApi(mContext).sendReq(req);
                    dialog.dismiss();
                }

                @Override
                public void onCancel(AlertDialog dialog) {
                    dialog.dismiss();
                }
            });
        } else if (selectedHongbaoIndex == -1) {
            showToast("请先选择提现金额");
        } else {
            withdrawCash(2, tostring(hongbaoItems.get(selectedHongbaoIndex).get("jine")));
        }
    }

    /**
     * Reports the tap, then requires the app that checkJdFinanceInstalled looks for. If it is
     * missing, the confirm button installs the APK when ApkInstaller reports it ready, or opens a
     * download page in WebActivity. With the app present and a hongbao item selected, submits that
     * jine with pos 2 through submitJdWithdraw.
     */
    private void onJdHongbaoWithdraw(View v) {
        AnalyticsEvents.reportJdTxBtnClick(mContext);
        if (!AppUtils.checkJdFinanceInstalled(mContext, "请先安装京东金融APP")) {
            // Reported only on the missing-app path, separately from the tap event above.
            AnalyticsEvents.reportJdAppInstall(mContext);
            showTipsDialog("提示", "直接提现到您的钱包余额，请先安装京东金融APP", "去安装", false, new DialogListener() {
                @Override
                public void onConfirm(AlertDialog dialog) {
                    ApkInstaller apkInstaller = new ApkInstaller(mContext, "京东金融", AppConfig.jdFinanceApkUrl);
                    if (apkInstaller.isApkReady()) {
                        apkInstaller.install();
                    } else {
                        Intent intent = new Intent(mContext, WebActivity.class);
                        intent.putExtra("title", "京东金融");
                        intent.putExtra("ref", "https://u3.jr.jd.com/downloadApp/download2v.html?id=11521");
                        startActivity(intent);
                    }
                    dialog.dismiss();
                }

                @Override
                public void onCancel(AlertDialog dialog) {
                    dialog.dismiss();
                }
            });

        } else if (selectedHongbaoIndex == -1) {
            showToast("请先选择提现金额");
        } else {
            submitJdWithdraw(2, tostring(hongbaoItems.get(selectedHongbaoIndex).get("jine")));
        }

    }

    /**
     * Wired to tx_hongbao_btn_wx. Its body matches onWechatHongbaoWithdraw: it reads
     * selectedHongbaoIndex and hongbaoItems and submits pos 2, so both hongbao WeChat buttons act
     * the same.
     */
    private void onWechatJinbiWithdraw(View v) {
        if (parseint(AppConfig.userInfo.get("has_wechat")) != 1) {
            showTipsDialog("提示", "直接提现到您的微信钱包，请先绑定提现微信号", "去绑定", false, new DialogListener() {
                @Override
                public void onConfirm(AlertDialog dialog) {
                    if (!AppUtils.checkWechatInstalled(mContext, false, "绑定失败，请先安装微信")) return;
                    bindPending = true;
                    AppUtils.showLoading(mContext);
                    String state = "apiduanju_bind_" + (new SecureRandom().nextInt(899999999) + 100000000);
                    AppConfig.wxAuthState = state;
                    SendAuth.Req req = new SendAuth.Req();
                    req.scope = "snsapi_userinfo";
                    req.state = state;
                    AppUtils.getWxApi(mContext).sendReq(req);
                    dialog.dismiss();
                }

                @Override
                public void onCancel(AlertDialog dialog) {
                    dialog.dismiss();
                }
            });
        } else if (selectedHongbaoIndex == -1) {
            showToast("请先选择提现金额");
        } else {
            withdrawCash(2, tostring(hongbaoItems.get(selectedHongbaoIndex).get("jine")));
        }
    }

    /**
     * Wired to tx_hongbao_btn_jd. Like onJdHongbaoWithdraw, it uses the hongbao selection and
     * submits pos 2 through submitJdWithdraw.
     */
    private void onJdJinbiWithdraw(View v) {
        AnalyticsEvents.reportJdTxBtnClick(mContext);
        if (!AppUtils.checkJdFinanceInstalled(mContext, "请先安装京东金融APP")) {
            AnalyticsEvents.reportJdAppInstall(mContext);
            showTipsDialog("提示", "直接提现到您的钱包余额，请先安装京东金融APP", "去安装", false, new DialogListener() {

                @Override
                public void onConfirm(AlertDialog dialog) {
                    ApkInstaller apkInstaller = new ApkInstaller(mContext, "京东金融", AppConfig.jdFinanceApkUrl);
                    if (apkInstaller.isApkReady()) {
                        apkInstaller.install();
                    } else {
                        Intent intent = new Intent(mContext, WebActivity.class);
                        intent.putExtra("title", "京东金融");
                        intent.putExtra("ref", "https://u3.jr.jd.com/downloadApp/download2v.html?id=11521");
                        startActivity(intent);
                    }
                    dialog.dismiss();
                }

                @Override
                public void onCancel(AlertDialog dialog) {
                    dialog.dismiss();
                }
            });

        } else if (selectedHongbaoIndex == -1) {
            showToast("请先选择提现金额");
        } else {
            submitJdWithdraw(2, tostring(hongbaoItems.get(selectedHongbaoIndex).get("jine")));
        }

    }

    /**
     * Wired to tx_jinbi_btn_wx. It runs the same binding check, then submits the selected
     * jinbiItems jine with pos 1 through withdrawCash.
     */
    private void onWechatJinbiClick(View v) {
        if (parseint(AppConfig.userInfo.get("has_wechat")) != 1) {
            showTipsDialog("提示", "直接提现到您的微信钱包，请先绑定提现微信号", "去绑定", false, new DialogListener() {
                @Override
                public void onConfirm(AlertDialog dialog) {
                    if (!AppUtils.checkWechatInstalled(mContext, false, "绑定失败，请先安装微信")) return;
                    bindPending = true;
                    AppUtils.showLoading(mContext);
                    String state = "apiduanju_bind_" + (new SecureRandom().nextInt(899999999) + 100000000);
                    AppConfig.wxAuthState = state;
                    SendAuth.Req req = new SendAuth.Req();
                    req.scope = "snsapi_userinfo";
                    req.state = state;
                    AppUtils.getWxApi(mContext).sendReq(req);
                    dialog.dismiss();
                }

                @Override
                public void onCancel(AlertDialog dialog) {
                    dialog.dismiss();
                }
            });
        } else if (selectedJinbiIndex == -1) {
            showToast("请先选择提现金额");
        } else {
            withdrawCash(1, tostring(jinbiItems.get(selectedJinbiIndex).get("jine")));
        }
    }

    /**
     * Wired to tx_jinbi_btn_jd. It runs the same app check and install flow, then submits the
     * jinbi selection with pos 1 through submitJdWithdraw.
     */
    private void onJdJinbiClick(View v) {
        AnalyticsEvents.reportJdTxBtnClick(mContext);
        if (!AppUtils.checkJdFinanceInstalled(mContext, "请先安装京东金融APP")) {
            AnalyticsEvents.reportJdAppInstall(mContext);
            showTipsDialog("提示", "直接提现到您的钱包余额，请先安装京东金融APP", "去安装", false, new DialogListener() {
                @Override
                public void onConfirm(AlertDialog dialog) {
                    ApkInstaller apkInstaller = new ApkInstaller(mContext, "京东金融", AppConfig.jdFinanceApkUrl);
                    if (apkInstaller.isApkReady()) {
                        apkInstaller.install();
                    } else {
                        Intent intent = new Intent(mContext, WebActivity.class);
                        intent.putExtra("title", "京东金融");
                        intent.putExtra("ref", "https://u3.jr.jd.com/downloadApp/download2v.html?id=11521");
                        startActivity(intent);
                    }
                    dialog.dismiss();
                }

                @Override
                public void onCancel(AlertDialog dialog) {
                    dialog.dismiss();
                }
            });

        } else if (selectedJinbiIndex == -1) {
            showToast("请先选择提现金额");
        } else {
            submitJdWithdraw(1, tostring(jinbiItems.get(selectedJinbiIndex).get("jine")));
        }
    }

    /**
     * Starts WeChat authorization with scope snsapi_userinfo and a fresh state stored in
     * AppConfig.wxAuthState. bindPending and the loading indicator stay on until onResume runs,
     * which happens when the user comes back from WeChat, and clears both.
     */
    private void onBindWechat(View v) {
        if (!AppUtils.checkWechatInstalled(mContext, false, "绑定失败，请先安装微信")) return;
        bindPending = true;
        AppUtils.showLoading(mContext);
        String state = "apiduanju_bind_" + (new SecureRandom().nextInt(899999999) + 100000000);
        AppConfig.wxAuthState = state;
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = state;
        AppUtils.getWxApi(mContext).sendReq(req);
    }

    /**
     * Fetches the withdrawal configuration with a GET and, on success, updates visibility of
     * buttons and user info, then rebuilds both grids. It restores the selections by re-clicking
     * them. Only onSuccess is overridden, so a failed load leaves the previous grids and
     * selections in place.
     */
    final void loadCashInfo() {
        new HttpRequest(mActivity, new HttpCallback() {
            @Override
            public void onSuccess(ArrayMap<String, Object> data) {
                // is_open_jd is compared as the string "true". When it matches, both hongbao
                // button pairs show only the Jd button and the jinbi row shows both. Otherwise
                // every Jd button is hidden and every WeChat button shown.
                if (TextUtils.equals(tostring(data.get("is_open_jd")), "true")) {
                    findViewById(R.id.tx_hongbao_btn_wx).setVisibility(View.GONE);
                    findViewById(R.id.tx_hongbao_btn_jd).setVisibility(View.VISIBLE);
                    findViewById(R.id.tx_jinbi_btn_wx).setVisibility(View.VISIBLE);
                    findViewById(R.id.tx_jinbi_btn_jd).setVisibility(View.VISIBLE);
                    findViewById(R.id.tx_hongbao_btn_wx1).setVisibility(View.GONE);
                    findViewById(R.id.tx_hongbao_btn_jd1).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.tx_hongbao_btn_wx).setVisibility(View.VISIBLE);
                    findViewById(R.id.tx_hongbao_btn_jd).setVisibility(View.GONE);
                    findViewById(R.id.tx_jinbi_btn_wx).setVisibility(View.VISIBLE);
                    findViewById(R.id.tx_jinbi_btn_jd).setVisibility(View.GONE);
                    findViewById(R.id.tx_hongbao_btn_wx1).setVisibility(View.VISIBLE);
                    findViewById(R.id.tx_hongbao_btn_jd1).setVisibility(View.GONE);
                }
                // When WeChat is bound, hides the bind prompt and shows the nickname and avatar.
                // Nothing here reverses this, so the block stays shown for the life of the screen.
                if (parseint(data.get("has_wechat")) == 1) {
                    // WeChat is already bound: the bind button no longer does anything
                    findViewById(R.id.bindwx).setOnClickListener(v -> {
                    });
                    findViewById(R.id.go_wx).setVisibility(View.GONE);
                    setText(R.id.wx_username, data.get("nickname"));
                    RequestOptions options = new RequestOptions();
                    options.transform(new CircleCrop());
                    // The avatar is loaded with a circle crop only for a non-empty URL, so an
                    // empty value keeps the layout's default image.
                    if (!strempty(tostring(data.get("avatar")))) {
                        Glide.with(mContext).load(tostring(data.get("avatar"))).apply(options).into((ImageView) findViewById(R.id.avatar));
                    }
                    findViewById(R.id.userinfo).setVisibility(View.VISIBLE);
                }
                setText(R.id.caref_tip, data.get("caref_tip"));
                // The tip container is hidden whenever caref_tip is empty, even though its text
                // was set just above.
                findViewById(R.id.tixian_tip_view).setVisibility(strempty(data.get("caref_tip")) ? View.GONE : View.VISIBLE);
                signInDays = parseint(data.get("sign_in_days"));
                // jinbiItems must be refilled before refreshJinbiList, which creates one view per
                // entry and captures each entry in its click listener.
                jinbiItems.clear();
                jinbiItems.addAll((List<ArrayMap<String, Object>>) data.get("items_1"));
                refreshJinbiList(parseint(data.get("point")));
                hongbaoItems.clear();
                hongbaoItems.addAll((List<ArrayMap<String, Object>>) data.get("items_2"));
                // cash_balance goes through Float.parseFloat. It and the sign-in and eliminate
                // values are captured by the hongbao click listeners until the next load.
                refreshHongbaoList(signInDays, parseint(data.get("sign_in_status")), parseint(data.get("eliminate_c")), Float.parseFloat(tostring(data.get("cash_balance"))));
                // The pending resets are applied only after both grids exist, so the performClick
                // below finds item 0 in the fresh views.
                if (pendingHongbaoReset) {
                    selectedHongbaoIndex = 0;
                    pendingHongbaoReset = false;
                }
                if (pendingJinbiReset) {
                    selectedJinbiIndex = 0;
                    pendingJinbiReset = false;
                }
                // First load: 2, so the automatic click on item 0 raises it to 3 and the user's
                // next tap on that item deselects it. Later loads start at 0; two automatic clicks
                // give 2, so the user's first tap on the still-selected item re-selects it and
                // only the second tap deselects.
                clickCount = firstLoad ? 2 : 0;
                firstLoad = false;
                // The rebuilt grids have lost their highlight and task panels, so the selected
                // items are clicked in code. With clickCount below 3, the handler takes its select
                // branch and redraws both.
                if (selectedHongbaoIndex > -1) {
                    // The container must match the one refreshHongbaoList chose for the same
                    // channel, or findViewWithTag searches the wrong grid.
                    findViewById(channel.equals("jinbi") ? R.id.tx_hongbao : R.id.tx_hongbao_top).findViewWithTag(selectedHongbaoIndex).performClick();
                }
                if (selectedJinbiIndex > -1) {
                    findViewById(R.id.tx_jinbi).findViewWithTag(selectedJinbiIndex).performClick();
                }
            }
        }, "GET").request("https://api.service.example/earn/client/v1/system/cashUnion", null);
    }


    /**
     * Rebuilds the hongbao grid, three items per row, into tx_hongbao_list for channel "jinbi" or
     * tx_hongbao_list_top otherwise, and makes the matching outer container visible. The four load
     * values are captured by each item's listener, so clicks show the figures from the load that
     * built the grid.
     */
    private void refreshHongbaoList(int signInDays, int signInStatus, int eliminateCount, float cashBalance) {
        LinearLayout listView = channel.equals("jinbi") ? findViewById(R.id.tx_hongbao_list) : findViewById(R.id.tx_hongbao_list_top);
        (channel.equals("jinbi") ? findViewById(R.id.tx_hongbao) : findViewById(R.id.tx_hongbao_top)).setVisibility(View.VISIBLE);
        listView.removeAllViews();
        // Splits the screen width minus diptopx(74) into three. For example, a 1080 px wide
        // display where diptopx(74) is 222 gives (1080 - 222) / 3 = 286 px per item.
        int itemWidth = (getWindowManager().getDefaultDisplay().getWidth() - diptopx(74)) / 3;
        for (int index = 0; index < hongbaoItems.size(); index++) {
            ArrayMap<String, Object> item = hongbaoItems.get(index);
            View itemView = View.inflate(mContext, R.layout.item_tixian_new, null);
            itemView.setTag(index);
            RelativeLayout layoutJine = itemView.findViewById(R.id.layout_jine);
            RelativeLayout.LayoutParams jineParams = (RelativeLayout.LayoutParams) layoutJine.getLayoutParams();
            jineParams.width = itemWidth;
            layoutJine.setLayoutParams(jineParams);
            setText(itemView, R.id.money, item.get("jine") + "元");
            // badge 3 shows the num left for today, 4 shows the tip text, and 5 shows no text. Any
            // other positive value picks one of two images, depending on whether it is 1. For
            // badge ≤ 0 the badge view is left as the inflated layout has it.
            int badge = parseint(item.get("badge"));
            if (badge > 0) {
                if (badge == 3) {
                    setText(itemView, R.id.badge_txt, "今日剩" + item.get("num") + "次");
                    ((ImageView) itemView.findViewById(R.id.badge_img)).setImageResource(R.drawable.tixian_new_shengyu);
                } else if (badge == 4) {
                    setText(itemView, R.id.badge_txt, item.get("tip"));
                    ((ImageView) itemView.findViewById(R.id.badge_img)).setImageResource(R.drawable.tixian_new_zuigao);
                } else if (badge == 5) {
                    setText(itemView, R.id.badge_txt, "");
                    ((ImageView) itemView.findViewById(R.id.badge_img)).setImageResource(R.drawable.tixian_new_fuli);
                } else {
                    setText(itemView, R.id.badge_txt, "");
                    ((ImageView) itemView.findViewById(R.id.badge_img)).setImageResource(badge == 1 ? R.drawable.tixian_new_xinren : R.drawable.tixian_new_miao);
                }
                itemView.findViewById(R.id.badge).setVisibility(View.VISIBLE);
            }
            setText(itemView, R.id.tip, item.get("tip"));
            // zg_tag appears only when tip equals "最高" exactly.
            itemView.findViewById(R.id.zg_tag).setVisibility(tostring(item.get("tip")).equals("最高") ? View.VISIBLE : View.GONE);
            LinearLayout rowLayout = null;
            // Three items per row, each row followed by a hidden task panel
            if (index % 3 == 0) {
                rowLayout = new LinearLayout(mContext);
                rowLayout.setTag("layout_h_" + (index / 3));
                rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                listView.addView(rowLayout, layoutParams);
                View taskView = View.inflate(mContext, R.layout.item_tixian_new_task, null);
                taskView.setVisibility(View.GONE);
                taskView.setTag("layout_task_" + (index / 3));
                listView.addView(taskView);
            } else {
                // Later items in a row locate it by tag. For example, index 4 gives 4 / 3 = 1 and
                // joins "layout_h_1", created by index 3.
                rowLayout = listView.findViewWithTag("layout_h_" + (index / 3));
            }
            if (rowLayout != null) rowLayout.addView(itemView);
            // Each listener closes over this grid's listView and item map, so it stays tied to the
            // views built here.
            itemView.setOnClickListener(v -> onHongbaoItemClick(listView, item, cashBalance, eliminateCount, signInDays, signInStatus, v));
        }
    }

    /**
     * Clears the old selection's highlight and task panel, then either deselects or selects the
     * clicked item. When the item has a cond_type, it fills that row's task panel with progress
     * toward the condition.
     */
    private void onHongbaoItemClick(LinearLayout listView, ArrayMap<String, Object> item, float cashBalance, int eliminateCount, int signInDays, int signInStatus, View v) {
        if (selectedHongbaoIndex > -1) {
            // The old panel is found by row, selectedHongbaoIndex / 3. This happens before the new
            // panel opens, so at most one panel per grid is visible.
            listView.findViewWithTag("layout_task_" + (selectedHongbaoIndex / 3)).setVisibility(View.GONE);
            listView.findViewWithTag(selectedHongbaoIndex).findViewById(R.id.item_sel).setVisibility(View.GONE);
            listView.findViewWithTag(selectedHongbaoIndex).findViewById(R.id.layout_jine).setBackgroundResource(R.drawable.tixian_item_border);
        }
        // A repeated click on the selected item deselects it, but not during the automatic clicks after loading
        if (selectedHongbaoIndex == parseint(v.getTag()) && clickCount >= 3) {
            // Deselecting leaves the task panel hidden and does not count as a click.
            selectedHongbaoIndex = -1;
        } else {
            clickCount++;
            selectedHongbaoIndex = parseint(v.getTag());
            v.findViewById(R.id.item_sel).setVisibility(View.VISIBLE);
            v.findViewById(R.id.layout_jine).setBackgroundResource(R.drawable.tixian_item_sel_border);
            // Items without cond_type get only the highlight and no task panel.
            if (!strempty(item.get("cond_type"))) {
                View taskView = listView.findViewWithTag("layout_task_" + (parseint(v.getTag()) / 3));
                // measure(0, 0) asks for an unconstrained width. getLeft is the item's offset
                // inside its row from the last layout pass.
                v.measure(0, 0);
                ImageView jiantou = taskView.findViewById(R.id.tixian_jiantou);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) jiantou.getLayoutParams();
                // Centers the arrow under the item, less diptopx(17). For example, the second item
                // in a row with left 286 and width 286 gives 286 + 143 - diptopx(17).
                layoutParams.leftMargin = (v.getLeft() + (v.getMeasuredWidth() / 2)) - diptopx(17);
                jiantou.setLayoutParams(layoutParams);
                ProgressBar progressBar = taskView.findViewById(R.id.jindu);
                // ProgressBar takes ints, so the yuan amounts are scaled by 100. For example, jine
                // "0.5" and balance 0.3 give max 50 and progress 30. This condition has no action
                // button, so the button is hidden.
                if ("jinbi".equals(item.get("cond_type"))) {
                    progressBar.setMax((int) (Float.parseFloat(tostring(item.get("jine"))) * 100));
                    progressBar.setProgress((int) (cashBalance * 100));
                    setText(taskView, R.id.jindu_text, cashBalance + "/" + item.get("jine"));
                    setText(taskView, R.id.showdesc, "需<font color='#FC0C0C'>" + item.get("jine") + "</font>元红包，当前有<font color='#FC0C0C'>" + cashBalance + "</font>元红包");
                    taskView.findViewById(R.id.btn).setVisibility(View.GONE);
                } else if ("eliminate".equals(item.get("cond_type"))) {
                    progressBar.setMax(parseint(item.get("cond")));
                    progressBar.setProgress(eliminateCount);
                    setText(taskView, R.id.jindu_text, eliminateCount + "/" + item.get("cond"));
                    setText(taskView, R.id.showdesc, "需过<font color='#FC0C0C'>" + item.get("cond") + "</font>关游戏并领取过关红包，还差<font color='#FC0C0C'>" + Math.max(parseint(item.get("cond")) - eliminateCount, 0) + "</font>关");
                } else {
                    // Any other non-empty cond_type is treated as consecutive sign-in days. The
                    // button reads 去签到 and is active only when signInStatus is 0.
                    progressBar.setMax(parseint(item.get("cond")));
                    progressBar.setProgress(signInDays);
                    setText(taskView, R.id.jindu_text, signInDays + "/" + item.get("cond"));
                    setText(taskView, R.id.showdesc, "需连续签到<font color='#FC0C0C'>" + item.get("cond") + "天</font>，当前已连续签到<font color='#FC0C0C'>" + signInDays + "天</font>");
                    setText(taskView, R.id.btn, signInStatus == 0 ? "去签到" : "今日已签");
                    taskView.findViewById(R.id.btn).setBackgroundResource(signInStatus == 0 ? R.drawable.tixian_task_btn : R.drawable.tixian_task_btn_hui);
                    taskView.findViewById(R.id.btn).setOnClickListener(btnView -> onSignInTaskClick(signInStatus, btnView));
                    taskView.findViewById(R.id.btn).setVisibility(View.VISIBLE);
                }
                taskView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Does nothing once today's sign-in is done. If QianDaoDialog opened this screen, finishing
     * returns to it instead of stacking a second copy.
     */
    private void onSignInTaskClick(int signInStatus, View v) {
        if (signInStatus == 0) {
            if (((CustomApplication) getApplicationContext()).isPreviousActivity(QianDaoDialog.class)) {
                finish();
            } else {
                startActivity(QianDaoDialog.class);
            }
        }
    }

    /**
     * Builds the jinbi grid into tx_jinbi_list with the same three-per-row layout, tags and hidden
     * task panels as the hongbao grid. Items here show no tip text or zg_tag. Each listener
     * captures point from this load.
     */
    private void refreshJinbiList(int point) {
        LinearLayout listView = findViewById(R.id.tx_jinbi_list);
        listView.removeAllViews();
        int itemWidth = (getWindowManager().getDefaultDisplay().getWidth() - diptopx(74)) / 3;
        for (int index = 0; index < jinbiItems.size(); index++) {
            ArrayMap<String, Object> item = jinbiItems.get(index);
            View itemView = View.inflate(mContext, R.layout.item_tixian_new, null);
            itemView.setTag(index);
            RelativeLayout layoutJine = itemView.findViewById(R.id.layout_jine);
            RelativeLayout.LayoutParams jineParams = (RelativeLayout.LayoutParams) layoutJine.getLayoutParams();
            jineParams.width = itemWidth;
            layoutJine.setLayoutParams(jineParams);
            setText(itemView, R.id.money, item.get("jine") + "元");
            int badge = parseint(item.get("badge"));
            if (badge > 0) {
                if (badge == 3) {
                    setText(itemView, R.id.badge_txt, "今日剩" + item.get("num") + "次");
                    ((ImageView) itemView.findViewById(R.id.badge_img)).setImageResource(R.drawable.tixian_new_shengyu);
                } else if (badge == 4) {
                    setText(itemView, R.id.badge_txt, item.get("tip"));
                    ((ImageView) itemView.findViewById(R.id.badge_img)).setImageResource(R.drawable.tixian_new_zuigao);
                } else if (badge == 5) {
                    setText(itemView, R.id.badge_txt, "");
                    ((ImageView) itemView.findViewById(R.id.badge_img)).setImageResource(R.drawable.tixian_new_fuli);
                } else {
                    setText(itemView, R.id.badge_txt, "");
                    ((ImageView) itemView.findViewById(R.id.badge_img)).setImageResource(badge == 1 ? R.drawable.tixian_new_xinren : R.drawable.tixian_new_miao);
                }
                itemView.findViewById(R.id.badge).setVisibility(View.VISIBLE);
            }
            LinearLayout rowLayout = null;
            if (index % 3 == 0) {
                rowLayout = new LinearLayout(mContext);
                rowLayout.setTag("layout_h_" + (index / 3));
                rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                listView.addView(rowLayout, layoutParams);
                View taskView = View.inflate(mContext, R.layout.item_tixian_new_task, null);
                taskView.setVisibility(View.GONE);
                taskView.setTag("layout_task_" + (index / 3));
                listView.addView(taskView);
            } else {
                rowLayout = listView.findViewWithTag("layout_h_" + (index / 3));
            }
            if (rowLayout != null) rowLayout.addView(itemView);
            itemView.setOnClickListener(v -> onJinbiItemClick(listView, item, point, v));
        }
    }

    /**
     * Same deselect rule and clickCount bookkeeping as onHongbaoItemClick, sharing the one
     * counter.
     */
    private void onJinbiItemClick(LinearLayout listView, ArrayMap<String, Object> item, int point, View v) {
        if (selectedJinbiIndex > -1) {
            listView.findViewWithTag("layout_task_" + (selectedJinbiIndex / 3)).setVisibility(View.GONE);
            listView.findViewWithTag(selectedJinbiIndex).findViewById(R.id.item_sel).setVisibility(View.GONE);
            listView.findViewWithTag(selectedJinbiIndex).findViewById(R.id.layout_jine).setBackgroundResource(R.drawable.tixian_item_border);
        }
        if (selectedJinbiIndex == parseint(v.getTag()) && clickCount >= 3) {
            selectedJinbiIndex = -1;
        } else {
            clickCount++;
            selectedJinbiIndex = parseint(v.getTag());
            v.findViewById(R.id.item_sel).setVisibility(View.VISIBLE);
            v.findViewById(R.id.layout_jine).setBackgroundResource(R.drawable.tixian_item_sel_border);
            // Only cond_type "jinbi" opens a panel, comparing the integer point directly with
            // cond. For example, cond 3000 and point 1200 give "1200/3000".
            if (!strempty(item.get("cond_type")) && "jinbi".equals(item.get("cond_type"))) {
                View taskView = listView.findViewWithTag("layout_task_" + (parseint(v.getTag()) / 3));
                v.measure(0, 0);
                ImageView jiantou = taskView.findViewById(R.id.tixian_jiantou);
                LinearLayout.LayoutParams arrowParams = (LinearLayout.LayoutParams) jiantou.getLayoutParams();
                arrowParams.leftMargin = (v.getLeft() + (v.getMeasuredWidth() / 2)) - diptopx(17);
                jiantou.setLayoutParams(arrowParams);
                ProgressBar progressBar = taskView.findViewById(R.id.jindu);
                progressBar.setMax(parseint(item.get("cond")));
                progressBar.setProgress(point);
                setText(taskView, R.id.jindu_text, point + "/" + item.get("cond"));
                setText(taskView, R.id.showdesc, "需<font color='#FC0C0C'>" + item.get("cond") + "</font>金币，当前有<font color='#FC0C0C'>" + point + "</font>金币");
                taskView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Non-cancelable dialog opened after a Jd withdrawal whose status isn't 2. Confirm opens
     * doubleUrl, and channel only dismisses. Every custom dialog in this class sets its content
     * view on the window after show(), which replaces the AlertDialog's own layout.
     */
    private void showJdDoubleDialog(String doubleUrl) {
        AnalyticsEvents.reportJdDoubleDialogShow(mContext);
        AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
        Window window = dialog.getWindow();
        dialog.show();
        window.setContentView(R.layout.dialog_jd_tixian_double);
        dialog.setCancelable(false);
        window.findViewById(R.id.tv_confirm).setOnClickListener(v -> openDoubleUrl(doubleUrl, dialog, v));
        window.findViewById(R.id.channel).setOnClickListener(v -> dismissDialog(dialog, v));
    }

    /**
     * ACTION_VIEW on the parsed URL lets the system pick the handling app. The tap is reported
     * before the intent is sent.
     */
    private void openDoubleUrl(String doubleUrl, AlertDialog dialog, View v) {
        AnalyticsEvents.reportJdDoubleBtnClick(mContext);
        Uri uri = Uri.parse(doubleUrl);
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
        dialog.dismiss();
    }

    private static void dismissDialog(AlertDialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * Non-cancelable dialog reached from error 40362. channel just dismisses. close moves on to
     * showWithdrawOk. btn sends the user to the task screen with taskId.
     */
    private void showTaskDialog(int pos, int taskId, String money, String amount) {
        AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
        Window window = dialog.getWindow();
        dialog.show();
        window.setContentView(R.layout.dialog_tixian_renwu);
        dialog.setCancelable(false);
        window.findViewById(R.id.channel).setOnClickListener(v -> dismissDialogSilently(dialog, v));
        window.findViewById(R.id.close).setOnClickListener(v -> onTaskDialogClose(dialog, pos, taskId, money, amount, v));
        window.findViewById(R.id.btn).setOnClickListener(v -> onTaskDialogGo(dialog, taskId, v));
    }

    private static void dismissDialogSilently(AlertDialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * Closing the task dialog does not end the flow: it opens showWithdrawOk with the same pos,
     * taskId, money and amount.
     */
    private void onTaskDialogClose(AlertDialog dialog, int pos, int taskId, String money, String amount, View v) {
        dialog.dismiss();
        showWithdrawOk(pos, taskId, money, amount);
    }

    /**
     * If TabTaskAcitivity opened this screen, returns RESULT_OK with taskid so that caller can act
     * on it. Otherwise starts TabTaskAcitivity with the taskid. This screen finishes either way.
     */
    private void onTaskDialogGo(AlertDialog dialog, int taskId, View v) {
        dialog.dismiss();
        if (((CustomApplication) getApplicationContext()).isPreviousActivity(TabTaskAcitivity.class)) {
            Intent intent = new Intent();
            intent.putExtra("taskid", taskId);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            Intent intent = new Intent(mActivity, TabTaskAcitivity.class);
            intent.putExtra("taskid", taskId);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Shows the post-withdrawal dialog by status: 1 shows an animated step with a 10-second
     * estimate, 2 shows the review step with tv_tips, and 3 shows the finished step. pos 3 changes
     * only the title. With status 1 a Timer replaces the dialog with status-3 versions.
     */
    private void showWithdrawResult(int pos, String amount, int status) {
        AlertDialog dialog = new AlertDialog.Builder(mContext).create();
        Window window = dialog.getWindow();
        dialog.show();
        window.setContentView(R.layout.dialog_xianjin);
        dialog.setCancelable(false);
        setText(window, R.id.money, amount);
        setText(window, R.id.title, pos == 3 ? "恭喜获得签到红包" : "提现申请成功");
        // An empty amount shows the icon instead of the money block.
        window.findViewById(R.id.ico).setVisibility(strempty(amount) ? View.VISIBLE : View.GONE);
        window.findViewById(R.id.show_money).setVisibility(strempty(amount) ? View.GONE : View.VISIBLE);
        // Stretches the root to the full screen height and to the screen width in dp converted
        // back to px.
        RelativeLayout root = window.findViewById(R.id.root);
        ViewGroup.LayoutParams layoutParams = root.getLayoutParams();
        layoutParams.height = ScreenUtil.getScreenHeight(mContext);
        layoutParams.width = ScreenUtil.dp2px(mContext, ScreenUtil.getScreenWidthDp(mContext));
        root.setLayoutParams(layoutParams);
        window.findViewById(R.id.tv_tips).setVisibility(View.GONE);
        if (status == 3) {
            Glide.with(mActivity).load(R.drawable.dialog_xianjin_finish).into((ImageView) window.findViewById(R.id.step));
            setText(window, R.id.showmsg, "<font color='#FC0C0C'>" + amount + "元</font>已打款到微信，请查收");
            window.findViewById(R.id.showwx).setVisibility(View.VISIBLE);
            // Hides showwx after three seconds. onTick is intentionally empty because only the
            // finish matters.
            new CountDownTimer(3000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    window.findViewById(R.id.showwx).setVisibility(View.INVISIBLE);
                }
            }.start();
        } else if (status == 1) {
            Glide.with(mActivity).asGif().apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.RESOURCE)).load(R.drawable.dialog_xianjin_step_gif).into((ImageView) window.findViewById(R.id.step));
        } else {
            window.findViewById(R.id.tv_tips).setVisibility(View.VISIBLE);
            Glide.with(mActivity).load(R.drawable.dialog_xianjin_step_sh).into((ImageView) window.findViewById(R.id.step));
        }
        // The estimate reads ten seconds only for status 1 and is hidden for status 3. The tip
        // text picks one of three messages for statuses 1, 2 and anything else.
        setText(window, R.id.time, status == 1 ? "预计需10秒" : "预计需1个工作日");
        window.findViewById(R.id.time).setVisibility(status == 3 ? View.GONE : View.VISIBLE);
        setText(window, R.id.tip, status == 1 ? "预计10秒内到账，请留意您的微信钱包" : status == 2 ? "我们将在1个工作日内审核并打款，请留意您的微信钱包" : "已打款到您的微信钱包，请查看微信零钱明细");
        window.findViewById(R.id.channel).setOnClickListener(v -> onWithdrawDialogChannel(dialog, v));
        if (status == 1) {
            // Every 6 seconds swap to the "paid" dialog, at most twice
            popupCount = 0;
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            timer = new Timer();
            // With delay and period both 6000 ms, ticks fall at 6 s and 12 s. Each shows a fresh
            // status-3 dialog, dismisses the captured dialog, and after the second tick the timer
            // is cancelled.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Timer runs its task on a background thread, so the dialog work is posted to
                    // the UI thread.
                    runOnUiThread(() -> {
                        showWithdrawResult(pos, amount, 3);
                        dialog.dismiss();
                        popupCount++;
                        if (popupCount >= 2) {
                            if (timer != null) {
                                timer.cancel();
                                timer = null;
                            }
                        }
                    });
                }
            }, 6000, 6000);
        }
    }

    /**
     * Calls onResume directly to refresh user and cash data, then stops the swap timer so no
     * status-3 dialog appears after the user has left this one.
     */
    private void onWithdrawDialogChannel(AlertDialog dialog, View v) {
        dialog.dismiss();
        onResume();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Non-cancelable dialog for error 40354. noRewardLeft picks the ok image and decides whether
     * ok only closes the dialog or starts a reward video.
     */
    private void showBalanceDialog(String title, String message, boolean noRewardLeft) {
        AlertDialog dialog = new AlertDialog.Builder(mContext).create();
        Window window = dialog.getWindow();
        dialog.show();
        window.setContentView(R.layout.dialog_tips_tx_ye);
        dialog.setCancelable(false);
        setText(window, R.id.title, title);
        setText(window, R.id.message, message);
        ((ImageView) window.findViewById(R.id.ok)).setImageResource(noRewardLeft ? R.drawable.tixian_yebuzu : R.drawable.dialog_tips_ye_btn);
        window.findViewById(R.id.ok).setOnClickListener(v -> onBalanceDialogOk(noRewardLeft, dialog, v));
        window.findViewById(R.id.channel).setOnClickListener(v -> dismissBalanceDialog(dialog, v));
    }

    /**
     * When a reward remains, plays a reward video through RewardVideoLoader with the id 34. On
     * success it refreshes the user and cash data, shows the reward and redbag values, and calls
     * onResume again when the reward dialog completes.
     */
    private void onBalanceDialogOk(boolean noRewardLeft, AlertDialog dialog, View v) {
        if (noRewardLeft) {
            dialog.dismiss();
        } else {
            dialog.dismiss();
            RewardVideoLoader.getInstance().loadReward(mActivity, 34, "", new RewardVideoLoader.RewardCallback() {
                @Override
                public void onRewardSuccessData(ArrayMap<String, Object> reward) {
                    updateuser();
                    loadCashInfo();
                    RewardDialog.getInstance().showReward(mActivity, 0, parseint(reward.get("reward")), 0.0F, Float.parseFloat(tostring(reward.get("redbag"))), "", "", new RewardDialog.ActionCallback() {
                        @Override
                        public void onComplete() {
                            TiXianNewActivity.this.onResume();
                        }
                    });
                }
            });
        }
    }

    private static void dismissBalanceDialog(AlertDialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * WeChat submission for the buttons, always without the ban flag.
     */
    private void withdrawCash(int pos, String amount) {
        submitCashUnion(pos, amount, false);
    }

    /**
     * Posts pos and amount, plus "&ban=1" when ban is true, and the common params. The loading
     * indicator set here is hidden in every callback path. Success marks the submitted grid for
     * reselection of item 0, shows the result and reloads everything.
     */
    private void submitCashUnion(int pos, String amount, boolean ban) {
        AppUtils.showLoading(mContext);
        new HttpRequest(mContext, new HttpCallback() {
            @Override
            public void onSuccess(ArrayMap<String, Object> data) {
                // The index becomes -1 at once, so the loadCashInfo below sees no old selection;
                // the pending flag then sets index 0 once the new grid exists.
                if (pos == 1) {
                    pendingJinbiReset = true;
                    selectedJinbiIndex = -1;
                }
                if (pos == 2) {
                    pendingHongbaoReset = true;
                    selectedHongbaoIndex = -1;
                }
                // Dialog amount and status come from the response, not from the submitted amount.
                showWithdrawResult(pos, tostring(data.get("amount")), parseint(data.get("status")));
                updateuser();
                loadCashInfo();
                AppUtils.hideLoading();
            }

            @Override
            public void onFailure() {
                AppUtils.hideLoading();
            }

            @Override
            public void onError(ArrayMap<String, Object> data, Context ctx) {
                // The try covers the unchecked casts of details and result. Any exception is
                // printed, and hideLoading below still runs for every branch.
                try {
                    // A response without code keeps -1 and falls through to the default handler.
                    int code = -1;
                    if (data.containsKey("code")) {
                        code = parseint(data.get("code"));
                    }
                    // 40354 needs details. A missing count counts as 0, which shows the dialog
                    // without the reward-video option.
                    if (code == 40354) {
                        if (data.containsKey("details")) {
                            ArrayMap<String, Object> details = (ArrayMap<String, Object>) data.get("details");
                            int count = 0;
                            if (details.containsKey("count")) {
                                count = parseint(details.get("count"));
                            }
                            String title = "温馨提示";
                            if (details.containsKey("title")) {
                                title = tostring(details.get("title"));
                            }
                            showBalanceDialog(title, tostring(details.get("message")), count == 0);
                        }
                    } else if (code == 40305) {
                        String title = "温馨提示";
                        if (data.containsKey("details")) {
                            ArrayMap<String, Object> details = (ArrayMap<String, Object>) data.get("details");
                            if (details.containsKey("title")) {
                                title = tostring(details.get("title"));
                            }
                        }
                        showTipsDialog(title, tostring(data.get("message")), "去签到", true, new DialogListener() {
                            @Override
                            public void onPositive() {
                                if (((CustomApplication) getApplicationContext()).isPreviousActivity(QianDaoDialog.class)) {
                                    finish();
                                } else {
                                    startActivity(QianDaoDialog.class);
                                }
                            }
                        });
                    } else if (code == 40360) {
                        if (data.containsKey("details")) {
                            ArrayMap<String, Object> details = (ArrayMap<String, Object>) data.get("details");
                            String title = "温馨提示";
                            if (details.containsKey("title")) {
                                title = tostring(details.get("title"));
                            }
                            if (details.containsKey("vdown_id")) {
                                int taskId = parseint(details.get("vdown_id"));
                                showTipsDialog(title, tostring(details.get("message")), "去完成", true, new DialogListener() {
                                    @Override
                                    public void onPositive() {
                                        if (((CustomApplication) getApplicationContext()).isPreviousActivity(TabTaskAcitivity.class)) {
                                            Intent intent = new Intent();
                                            intent.putExtra("taskid", taskId);
                                            setResult(RESULT_OK, intent);
                                            finish();
                                        } else {
                                            Intent intent = new Intent(mActivity, TabTaskAcitivity.class);
                                            intent.putExtra("taskid", taskId);
                                            startActivity(intent);
                                            finish();
                                        }
                                    }
                                });
                            }
                        }
                    } else if (code == 40361) {
                        String title = "温馨提示";
                        if (data.containsKey("details")) {
                            ArrayMap<String, Object> details = (ArrayMap<String, Object>) data.get("details");
                            if (details.containsKey("title")) {
                                title = tostring(details.get("title"));
                            }
                        }
                        showTipsDialog(title, tostring(data.get("message")), "去完成", true, new DialogListener() {
                            @Override
                            public void onPositive() {
                                ((CustomApplication) getApplicationContext()).finishAllExceptMain();
                            }
                        });
                    } else if (code == 40306) {
                        String title = "温馨提示";
                        if (data.containsKey("details")) {
                            ArrayMap<String, Object> details = (ArrayMap<String, Object>) data.get("details");
                            if (details.containsKey("title")) {
                                title = tostring(details.get("title"));
                            }
                        }
                        showTipsDialog(title, tostring(data.get("message")), "好的", true, null);
                    } else if (code == 40362) {
                        if (data.containsKey("details")) {
                            ArrayMap<String, Object> details = (ArrayMap<String, Object>) data.get("details");
                            int taskId = parseint(details.get("vdown_id"));
                            String money = tostring(details.get("money"));
                            showTaskDialog(pos, taskId, money, amount);
                        }
                    } else {
                        // Any other code, including -1, goes to the default HttpCallback error
                        // handling.
                        super.onError(data, ctx);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                AppUtils.hideLoading();
            }
        }).request("https://api.service.example/earn/client/v1/system/cashUnion", "pos=" + pos + "&amount=" + amount + (ban ? "&ban=1" : "") + "&" + AppUtils.getCommonParams(mContext));
        // Sent right after the withdrawal request is issued, without waiting for its result, so
        // every attempt is reported whatever the server answers.
        reportRiskCheck(amount);
    }

    /**
     * Sends device model, brand, user agent, OS release, app version, channel, dev token and the
     * requested amount to the risk endpoint. Both outcomes are only logged, so the withdrawal flow
     * never depends on this call.
     */
    private void reportRiskCheck(String amount) {
        new HttpRequest(mContext, new HttpCallback() {
            @Override
            public void onSuccess(ArrayMap<String, Object> data) {
                super.onSuccess(data);
                Log.i("testLianShanYun", "onSuccess");
            }

            @Override
            public void onError(ArrayMap<String, Object> data, Context ctx) {
                super.onError(data, ctx);
                Log.i("testLianShanYun", "onFail");
            }
        }).request("https://api.service.example/earn/client/v1/system/getRiskWithDrawal"
                , "dev_token=" + AppConfig.devToken + "&app_version=" + AppUtils.getVersionCode() + "&device_platform=android&device_type=" + Build.MODEL + "&device_brand=" + Build.BRAND + "&user_agent=" + WebSettings.getDefaultUserAgent(mContext) + "&os_version=" + Build.VERSION.RELEASE + "&channel=" + AppConfig.channel + "&withdrawal_amount=" + amount);
    }

    /**
     * Jd submission for pos 1 or 2 with the common params. It uses the same loading, success-reset
     * and error handling as submitCashUnion, plus one extra code.
     */
    private void submitJdWithdraw(int pos, String amount) {
        AppUtils.showLoading(mContext);
        new HttpRequest(mContext, new HttpCallback() {
            @Override
            public void onSuccess(ArrayMap<String, Object> data) {
                if (pos == 1) {
                    pendingJinbiReset = true;
                    selectedJinbiIndex = -1;
                }
                if (pos == 2) {
                    pendingHongbaoReset = true;
                    selectedHongbaoIndex = -1;
                }
                // Only status 2 shows the normal result dialog. Any other status opens the
                // double-up dialog with doubleUrl.
                if (parseint(data.get("status")) == 2) {
                    showWithdrawResult(pos, tostring(data.get("amount")), parseint(data.get("status")));
                } else {
                    showJdDoubleDialog(tostring(data.get("doubleUrl")));
                }
                updateuser();
                loadCashInfo();
                AppUtils.hideLoading();
            }

            @Override
            public void onFailure() {
                AppUtils.hideLoading();
            }

            @Override
            public void onError(ArrayMap<String, Object> data, Context ctx) {
                try {
                    int code = -1;
                    if (data.containsKey("code")) {
                        code = parseint(data.get("code"));
                    }
                    if (code == 40354) {
                        if (data.containsKey("details")) {
                            ArrayMap<String, Object> details = (ArrayMap<String, Object>) data.get("details");
                            int count = 0;
                            if (details.containsKey("count")) {
                                count = parseint(details.get("count"));
                            }
                            String title = "温馨提示";
                            if (details.containsKey("title")) {
                                title = tostring(details.get("title"));
                            }
                            showBalanceDialog(title, tostring(details.get("message")), count == 0);
                        }
                    } else if (code == 40305) {
                        String title = "温馨提示";
                        if (data.containsKey("details")) {
                            ArrayMap<String, Object> details = (ArrayMap<String, Object>) data.get("details");
                            if (details.containsKey("title")) {
                                title = tostring(details.get("title"));
                            }
                        }
                        showTipsDialog(title, tostring(data.get("message")), "去签到", true, new DialogListener() {
                            @Override
                            public void onPositive() {
                                if (((CustomApplication) getApplicationContext()).isPreviousActivity(QianDaoDialog.class)) {
                                    finish();
                                } else {
                                    startActivity(QianDaoDialog.class);
                                }
                            }
                        });
                    } else if (code == 40360) {
                        if (data.containsKey("details")) {
                            ArrayMap<String, Object> details = (ArrayMap<String, Object>) data.get("details");
                            String title = "温馨提示";
                            if (details.containsKey("title")) {
                                title = tostring(details.get("title"));
                            }
                            if (details.containsKey("vdown_id")) {
                                int taskId = parseint(details.get("vdown_id"));
                                showTipsDialog(title, tostring(details.get("message")), "去完成", true, new DialogListener() {
                                    @Override
                                    public void onPositive() {
                                        if (((CustomApplication) getApplicationContext()).isPreviousActivity(TabTaskAcitivity.class)) {
                                            Intent intent = new Intent();
                                            intent.putExtra("taskid", taskId);
                                            setResult(RESULT_OK, intent);
                                            finish();
                                        } else {
                                            Intent intent = new Intent(mActivity, TabTaskAcitivity.class);
                                            intent.putExtra("taskid", taskId);
                                            startActivity(intent);
                                            finish();
                                        }
                                    }
                                });
                            }
                        }
                    } else if (code == 40361) {
                        String title = "温馨提示";
                        if (data.containsKey("details")) {
                            ArrayMap<String, Object> details = (ArrayMap<String, Object>) data.get("details");
                            if (details.containsKey("title")) {
                                title = tostring(details.get("title"));
                            }
                        }
                        showTipsDialog(title, tostring(data.get("message")), "去完成", true, new DialogListener() {
                            @Override
                            public void onPositive() {
                                ((CustomApplication) getApplicationContext()).finishAllExceptMain();
                            }
                        });
                    } else if (code == 40306) {
                        String title = "温馨提示";
                        if (data.containsKey("details")) {
                            ArrayMap<String, Object> details = (ArrayMap<String, Object>) data.get("details");
                            if (details.containsKey("title")) {
                                title = tostring(details.get("title"));
                            }
                        }
                        showTipsDialog(title, tostring(data.get("message")), "好的", true, null);
                    } else if (code == 161101) {
                        if (data.containsKey("result")) {
                            showTipsDialog("温馨提示", "请先去京东金融APP授权才能正常提现哦", "去授权", true, new DialogListener() {
                                @Override
                                public void onPositive() {
                                    ArrayMap<String, Object> result = (ArrayMap<String, Object>) data.get("result");
                                    if (result == null) return;
                                    Intent intent = new Intent(mContext, WebActivity.class);
                                    intent.putExtra("title", "京东金融");
                                    intent.putExtra("ref", tostring(result.get("url")));
                                    startActivity(intent);
                                }
                            });
                        }
                    } else {
                        super.onError(data, ctx);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                AppUtils.hideLoading();
            }
        }).request("https://api.service.example/earn/client/v1/jd/cashJdpay", "pos=" + pos + "&amount=" + amount + "&" + AppUtils.getCommonParams(mContext));
        // Reported for Jd attempts too, again without waiting for the withdrawal response.
        reportRiskCheck(amount);
    }

    /**
     * Non-cancelable dialog between task and retry. btn resubmits with ban, btn_rw goes back to
     * the task dialog, and channel closes. It shows money, the amount in yuan, the fixed text
     * "50%", and the cached nickname and avatar.
     */
    private void showWithdrawOk(int pos, int taskId, String money, String amount) {
        AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
        Window window = dialog.getWindow();
        dialog.show();
        window.setContentView(R.layout.dialog_tixian_ok);
        dialog.setCancelable(false);
        window.findViewById(R.id.channel).setOnClickListener(v -> dismissOkDialog(dialog, v));
        window.findViewById(R.id.btn).setOnClickListener(v -> onOkDialogConfirm(dialog, pos, amount, v));
        window.findViewById(R.id.btn_rw).setOnClickListener(v -> onOkDialogTask(dialog, pos, taskId, money, amount, v));
        setText(window, R.id.money, money);
        setText(window, R.id.txje, amount + "元");
        setText(window, R.id.bl, "50%");
        setText(window, R.id.name, AppConfig.userInfo.get("nickname"));
        RequestOptions options = new RequestOptions();
        options.transform(new CircleCrop());
        // The avatar is loaded only for a non-empty URL from the cached user info, with a circle
        // crop.
        if (!strempty(tostring(AppConfig.userInfo.get("avatar")))) {
            Glide.with(mContext).load(tostring(AppConfig.userInfo.get("avatar"))).apply(options).into((ImageView) window.findViewById(R.id.avatar));
        }
    }

    private static void dismissOkDialog(AlertDialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * Resubmits through submitCashUnion with ban true, which adds "&ban=1" to the request.
     */
    private void onOkDialogConfirm(AlertDialog dialog, int pos, String amount, View v) {
        dialog.dismiss();
        submitCashUnion(pos, amount, true);
    }

    /**
     * Returns to the task dialog, so the user can move between the two dialogs until choosing one
     * of the other buttons.
     */
    private void onOkDialogTask(AlertDialog dialog, int pos, int taskId, String money, String amount, View v) {
        dialog.dismiss();
        showTaskDialog(pos, taskId, money, amount);
    }

    /**
     * Sets the layout and a transparent status bar, then sizes topheight to the status bar height
     * so the content starts below it.
     */
    @Override
    protected void onLoadContentView() {
        setContentView(R.layout.activity_tixian_new);
        setStatusBarFullTransparent(false);
        TextView statusBar = findViewById(R.id.topheight);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) statusBar.getLayoutParams();
        layoutParams.height = getStatusBarHeight();
        statusBar.setLayoutParams(layoutParams);
    }

    /**
     * Reads channel, picks which grid gets item 0 pre-selected on the first load, and wires every
     * button. The hongbao grid has two WeChat/Jd button pairs, wx1/jd1 and wx/jd, and loadCashInfo
     * toggles each pair the same way.
     */
    @Override
    protected void onLoad(Bundle bundle) {
        AnalyticsEvents.reportTixianPageShow(mContext);
        findViewById(R.id.back).setOnClickListener(v -> onBackClick(v));
        // The "act" extra decides which hongbao container is used and which grid is pre-selected.
        channel = getIntent().getStringExtra("act");
        if (channel.equals("jinbi")) {
            pendingJinbiReset = true;
        } else {
            pendingHongbaoReset = true;
        }
        findViewById(R.id.tixian_jilu).setOnClickListener(v -> openRecordList(v));
        findViewById(R.id.tx_hongbao_btn_wx1).setOnClickListener(v -> onWechatHongbaoWithdraw(v));
        findViewById(R.id.tx_hongbao_btn_jd1).setOnClickListener(v -> onJdHongbaoWithdraw(v));
        findViewById(R.id.tx_hongbao_btn_wx).setOnClickListener(v -> onWechatJinbiWithdraw(v));
        findViewById(R.id.tx_hongbao_btn_jd).setOnClickListener(v -> onJdJinbiWithdraw(v));
        findViewById(R.id.tx_jinbi_btn_wx).setOnClickListener(v -> onWechatJinbiClick(v));
        findViewById(R.id.tx_jinbi_btn_jd).setOnClickListener(v -> onJdJinbiClick(v));
        findViewById(R.id.bindwx).setOnClickListener(v -> onBindWechat(v));
    }

    /**
     * Fills the balance fields from a user-info map. It is called from onResume with
     * AppConfig.userInfo, and a null map leaves the fields unchanged.
     */
    @Override
    protected void setProFile(ArrayMap<String, Object> data) {
        if (data != null) {
            setText(R.id.hongbao, data.get("cash_balance") + "元");
            setText(R.id.hongbao_top, data.get("cash_balance") + "元");
            setText(R.id.jinbi, data.get("point"));
            setText(R.id.jinbi_to_money, "≈" + data.get("balance") + "元");
            // Always the fixed text "1000元", whatever the data.
            setText(R.id.qiandao_money, "1000元");
        }
    }

    /**
     * Shared by the status-1 swap in showWithdrawResult, onWithdrawDialogChannel and onDestroy.
     * Each place cancels it and then sets it to null.
     */
    private Timer timer;
    /**
     * Number of status-3 swaps done by the current timer. The timer stops once it reaches 2.
     */
    private int popupCount = 0;

    /**
     * Same result handling as onBackClick, so the hardware back key and the back view leave the
     * caller in the same state.
     */
    @Override
    public void onBackPressed() {
        if (((CustomApplication) getApplicationContext()).isPreviousActivity(TabTaskAcitivity.class)) {
            setResult(RESULT_CANCELED, new Intent());
        }
        finish();
    }

    /**
     * Cancels the timer so no swap task posts a dialog after the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Runs on every return to the screen, including after WeChat authorization and reward dialogs.
     * It shows the cached profile at once, then requests fresh user and cash data.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The first resume after a WeChat bind request turns off the loading indicator that bind
        // turned on.
        if (bindPending) {
            bindPending = false;
            AppUtils.hideLoading();
        }
        if (AppConfig.userInfo != null) setProFile(AppConfig.userInfo);
        updateuser();
        loadCashInfo();
    }

    /**
     * Handles the Jd authorization callback delivered to this activity. Only URIs whose scheme
     * equals AppConfig.jdAuthScheme are processed. An empty code is shown as a cancelled
     * authorization, and otherwise code and state go to bindJdAuth.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Uri uri = intent.getData();
        if (uri != null) {
            if (TextUtils.equals(uri.getScheme(), AppConfig.jdAuthScheme)) {
                String code = uri.getQueryParameter("code");
                String state = uri.getQueryParameter("state");
                if (TextUtils.isEmpty(code)) {
                    AppUtils.showToast(this, "用户取消授权");
                } else {
                    bindJdAuth(code, state);
                }
                // Logs only whether code and state arrived, never their values.
                Log.i("testSchema", "code:" + (TextUtils.isEmpty(code) ? "empty" : "received") + "state:" + (TextUtils.isEmpty(state) ? "empty" : "received"));
            }
        }
    }

    /**
     * Posts the Jd code and state. Only success shows a toast; failures fall to the default
     * HttpCallback handling.
     */
    private void bindJdAuth(String code, String state) {
        new HttpRequest(mContext, new HttpCallback() {
            @Override
            public void onSuccess(ArrayMap<String, Object> data) {
                AppUtils.showToast(mActivity, "授权成功");
            }
        }).request("https://api.service.example/earn/client/v1/jd/jbOauthCallBack",
                "code=" + code + "&state=" + state);
    }

    /**
     * Set by each WeChat bind start and cleared by the next onResume. Being package-private, it
     * can also be set from outside this class.
     */
    boolean bindPending = false;
}
