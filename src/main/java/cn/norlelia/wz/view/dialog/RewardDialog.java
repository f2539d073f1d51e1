/*
 * Shows the app's single reward popup. showReward may first ask the server to raise the amounts
 * tied to a stored bidding tid; then showRewardDialog builds an AlertDialog, fills in only the
 * positive reward rows, picks a tag image for the combination and loads a progress panel through
 * ProfileUpdater. One instance holds the current dialog and window, and findView, setHtmlText,
 * CloseCountdownTimer and RewardRequestCallback all work on them, so each new popup replaces the
 * previous one. A three-second timer turns the channel view into the close button, and the fanbei
 * button loads a reward video whose result reopens the popup.
 */
package cn.norlelia.wz.view.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.util.ArrayMap;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import http.HttpCallback;
import http.HttpRequest;

import ad.reward.FeedAdLoader;
import ad.reward.RewardVideoLoader;

import app.common.AppUtils;
import app.common.OuterIdPrefs;

import cn.norlelia.wz.view.activity.DetailActivity;
import cn.norlelia.wz.view.activity.TiXianNewActivity;

import com.lxx.xchen.R;

import config.AppConfig;
import profile.ProfileUpdater;
import prefs.PrefsHelper;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class RewardDialog {

    /**
     * Current popup, or null before the first show. It is replaced on each showRewardDialog and
     * dismissed directly by the timer and the reward video callback.
     */
    AlertDialog alertDialog;
    /**
     * Window of alertDialog, assigned only inside showRewardDialog. findView and setHtmlText need
     * it, so they can only be used after a popup has been built.
     */
    private Window window;
    /**
     * Read from AppConfig once, when the single instance is created.
     */
    int limit = AppConfig.rewardLimit;
    /**
     * Mirrors the persisted JILI_REWARD_COUNT; showRewardDialog reloads it and then increments it.
     */
    int rewardCount = 0;


    // 泛型方法，支持类型自动转换和类型安全
    final <T extends View> T findView(int resId) {
        // The caller's declared type picks T, so asking for the wrong view type fails with a
        // ClassCastException where the result is assigned.
        return this.window.findViewById(resId);
    }

    private static RewardDialog INSTANCE = null;
    
    /**
     * Lazily creates one shared instance, so every caller works on the same dialog state.
     */
    public static RewardDialog getInstance() {
        if (INSTANCE == null) {
            synchronized (RewardDialog.class) {
                if (INSTANCE == null) {
                    INSTANCE = new RewardDialog();
                }
            }
        }
        return INSTANCE;
    }
    
    /**
     * Told when the popup closes through its timer button, its progress image or a setup failure.
     * Every call site checks for null, so callers may pass null.
     */
    public static abstract class ActionCallback {
        public abstract void onComplete();
    }
    

    private void onFanbeiClick(Context context, String tid, ActionCallback callback, View view) {
        // adzone_id from showRewardDialog arrives here as tid. The video's reward data comes back
        // through RewardRequestCallback, which shows this popup again with the new amounts.
        RewardVideoLoader.getInstance().loadReward(context, 1, tid, new RewardRequestCallback(this, context, callback));
    }
    



    protected String formatNumber(Object number) {

        // String.valueOf turns a float into its shortest decimal text before BigDecimal sees it.
        // For example, 2.50f gives "2.5" and 3.0f gives "3". toPlainString keeps 10.0 as "10"
        // rather than the "1E+1" that stripTrailingZeros alone would print.
        BigDecimal bigDecimal = new BigDecimal(String.valueOf(number));
        return bigDecimal.stripTrailingZeros().toPlainString();
    }

    protected void setHtmlText(int resId, Object text) {

        TextView view = this.window.findViewById(resId);
        // The text is parsed as HTML, so markup in a server string such as refer is rendered. A
        // null text becomes the string "null".
        view.setText(Html.fromHtml( String.valueOf(text)));
    }


    public void showReward(
            Context context,
            int fanbei, int jinbi, float suipian, float tixianquan,
            String adzone_id,
            String refer, ActionCallback callback
    ) {

        // 查看是否需要获取，本次新增金币和红包的数据
        String tid = PrefsHelper.getInstance(context).getString("dbiddingtid");
        // Reading and then deleting the tid means each stored tid is sent to the server at most
        // once.
        PrefsHelper.getInstance(context).delete("dbiddingtid");
        if(!AppUtils.isEmpty(tid)) {

            // For example, tid t1 with jinbi 100 and tixianquan 0.5f gives
            // tid=t1&coin=100&redbag=0.5.
            String queryString = "tid=" + tid + "&coin=" + jinbi + "&redbag=" + tixianquan;

            new HttpRequest(context, new HttpCallback() {
                @Override
                public void onSuccess(ArrayMap<String, Object> response) {

                    // 转换字符串
                    int jinbi2 = Integer.parseInt(String.valueOf(response.get("coin")));
                    float tixianquan2 = Float.parseFloat(String.valueOf(response.get("redbag")));

                    // The server's extra coin and redbag are added to the original amounts, and
                    // the originals are passed on as the before values. For example, jinbi 100
                    // plus a coin of 50 shows 150, with 100 as the earlier value. isLian is true
                    // only when some increase came back.
                    showRewardDialog(
                            context, 
                            fanbei, jinbi + jinbi2, suipian, tixianquan + tixianquan2, 
                            adzone_id, 
                            refer, callback,
                            (jinbi2 > 0 || tixianquan2 > 0), jinbi, tixianquan
                    );
                }
            }).request("https://api.service.example/earn/app/v1/system/riseIndex", queryString);
        } else {
            // Without a tid there is nothing to compare against, so isLian is false and the before
            // values are zero. The popup is shown at once, without waiting for a network reply.
            showRewardDialog(
                    context,
                    fanbei, jinbi, suipian, tixianquan,
                    adzone_id, refer, callback,
                    false, 0, 0f
            );
        }



    }
    
    // 显示激励弹窗
    public void showRewardDialog(
            Context context, 
            int fanbei, int jinbi, float suipian, float tixianquan, 
            String adzone_id, 
            String refer, ActionCallback callback,
            boolean isLian, int befJinbi, float befTixianquan
    ) {
        // Reloaded each time, so the count survives restarts and reflects the reset done by
        // CloseCountdownTimer.
        rewardCount = OuterIdPrefs.getInstance().getInt("JILI_REWARD_COUNT", 0);
        AppConfig.rewardShowing = true;
        
        // Any popup still open is dismissed first, so only one is ever held.
        if(alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
        alertDialog = new AlertDialog.Builder(context).create();
        window = alertDialog.getWindow();
        // show() comes before setContentView. AlertDialog installs its own content when first
        // shown, and that would replace a layout set earlier.
        alertDialog.show();

        // Any exception while filling the layout goes to the catch below, which closes the popup
        // and still reports completion.
        try {
            
            window.setContentView(R.layout.dialog_deifen);
            alertDialog.setCancelable(false);
            new FeedAdLoader(context)
                    .bindContainer(
                            (LinearLayout) window.findViewById(R.id.ad)
                    );

            // Counts only the jinbi, tixianquan and suipian rows; the fanbei button does not add
            // to it.
            int showCount = 0;
            if(fanbei > 0) {
                findView(R.id.fanbei).setOnClickListener(view -> onFanbeiClick(context, adzone_id, callback, view));
                setHtmlText(R.id.fanbei_text, AppConfig.fanbeiText);
                findView(R.id.fanbei).setVisibility(View.VISIBLE);
            }
            if(jinbi > 0) {
                showCount++;
                setHtmlText(R.id.jinbi, "+" + jinbi);
                findView(R.id.show_jinbi).setVisibility(View.VISIBLE);
            }

            if(tixianquan > 0) {
                showCount++;
                // Rounds to two decimals, then strips trailing zeros. For example, 2.346f gives
                // "2.35" and 0.5f gives "0.5". The point is fixed, so the text parses back in any
                // locale.
                DecimalFormat df = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
                String formattedValue = df.format(tixianquan);
                // Parsing back to float and running it through formatNumber yields plain text.
                // Unlike the coin and fragment rows, no "+" is prefixed.
                setHtmlText(R.id.tixianquan, formatNumber(Float.parseFloat(formattedValue)));
                findView(R.id.show_tixianquan).setVisibility(View.VISIBLE);
            }

            if(suipian > 0) {
                showCount++;
                setHtmlText(R.id.suipian, "+" + formatNumber(suipian));
                findView(R.id.show_suipian).setVisibility(View.VISIBLE);
            }

            // 根据奖励组合选择标签图片
            ImageView tag = findView(R.id.tag_img);
            // showCount always equals the number of positive amounts, so at most one of these
            // checks matches. For example, jinbi 100 and suipian 0.5 give showCount 2 and
            // deifen_4. With showCount 0, the layout's own image stays.
            if(showCount == 1 && jinbi > 0) {
                tag.setImageResource(R.drawable.deifen_1);
            }
            if(showCount == 1 && suipian > 0) {
                tag.setImageResource(R.drawable.deifen_2);
            }
            if(showCount == 1 && tixianquan > 0) {
                tag.setImageResource(R.drawable.deifen_3);
            }
            if(showCount == 2 && jinbi > 0 && suipian > 0) {
                tag.setImageResource(R.drawable.deifen_4);
            }
            if(showCount == 2 && jinbi > 0 && tixianquan > 0) {
                tag.setImageResource(R.drawable.deifen_5);
            }
            if(showCount == 2 && suipian > 0 && tixianquan > 0) {
                tag.setImageResource(R.drawable.deifen_6);
            }
            if(showCount == 3) {
                tag.setImageResource(R.drawable.deifen_7);
            }

            // An empty refer leaves the layout's default tip in place.
            if(!AppUtils.isEmpty(refer)) {
                setHtmlText(R.id.tip, refer);
            }

            // isLian shows a before-and-after comparison. A before value appears only when both
            // the old and new amounts are positive. suipian is never changed by the server, so its
            // current value is shown as the old one. A ts_tag mark appears only for an amount that
            // actually rose.
            if(isLian) {
                if(jinbi > 0 && befJinbi > 0) {
                    setHtmlText(R.id.jinbi_old, "金币:" + befJinbi);
                    findView(R.id.jinbi_old).setVisibility(View.VISIBLE);
                }
                if(tixianquan > 0 && befTixianquan > 0) {
                    setHtmlText(R.id.tixianquan_old, "红包(元):" + formatNumber(befTixianquan));
                    findView(R.id.tixianquan_old).setVisibility(View.VISIBLE);
                }
                if(suipian > 0) {
                    setHtmlText(R.id.suipian_old, "手机碎片:" + formatNumber(suipian));
                    findView(R.id.suipian_old).setVisibility(View.VISIBLE);
                }


                findView(R.id.tisheng_old).setVisibility(View.VISIBLE);
                findView(R.id.ts_tag).setVisibility(View.VISIBLE);

                if(jinbi > befJinbi) {
                    findView(R.id.ts_tag_jinbi).setVisibility(View.VISIBLE);
                }
                if(tixianquan > befTixianquan) {
                    findView(R.id.ts_tag_tixianquan).setVisibility(View.VISIBLE);
                }
            }

            // The progress panel is filled when the profile response arrives, which may be after
            // the countdown has started. It is filled only when there is no before-and-after
            // comparison.
            new ProfileUpdater(context, new HttpCallback() {
                @Override
                public void onSuccess(ArrayMap<String, Object> response) {
                    if(!isLian) {
                        ProgressBar progressBar = findView(R.id.jindu);

                        if (suipian > 0) {
                            progressBar.setProgressDrawable(context.getDrawable(R.drawable.deifen_show_jindu_huang));

                            // Fragment values may be fractional, so both are scaled by 10000 to
                            // keep precision in the int progress bar. For example, 3.5 of 10 gives
                            // progress 35000 out of 100000.
                            progressBar.setMax((int)(Double.parseDouble(String.valueOf(response.get("fragment_quota"))) * 10000));
                            progressBar.setProgress((int)(Double.parseDouble(String.valueOf(response.get("fragment"))) * 10000));

                            setHtmlText(R.id.jindu_text, response.get("fragment") + "/" + response.get("fragment_quota"));
                            findView(R.id.deifen_jindu).setVisibility(View.VISIBLE);

                            ((ImageView) findView(R.id.jindu_img)).setImageResource(R.drawable.deifen_show_phone);
                            findView(R.id.jindu_img).setOnClickListener(view -> openDetail(context, callback, view));

                            setHtmlText(R.id.suipian_tip, "集齐" + response.get("fragment_quota") + "枚手机碎片，免费兑换手机");
                            findView(R.id.suipian_tip).setVisibility(View.VISIBLE);

                        } else {

                            progressBar.setProgressDrawable(context.getDrawable(R.drawable.deifen_show_jindu_huang));

                            // Coin values are parsed as whole ints, unlike the fragment branch.
                            progressBar.setMax(Integer.parseInt(String.valueOf(response.get("exchange_need"))));
                            progressBar.setProgress(Integer.parseInt(String.valueOf(response.get("point"))));

                            setHtmlText(R.id.jindu_text, response.get("point") + "/" + response.get("exchange_need"));
                            findView(R.id.deifen_jindu).setVisibility(View.VISIBLE);

                            // 显示提现金部分
                            String desc = String.valueOf(response.get("exchange_need_desc"));
                            // Any desc other than the four listed falls back to the same image as
                            // "1元".
                            if(desc.equals("1元")) {
                                ((ImageView) findView(R.id.jindu_img)).setImageResource(R.drawable.deifen_show_xianjin);
                            } else if(desc.equals("3元")) {
                                ((ImageView) findView(R.id.jindu_img)).setImageResource(R.drawable.deifen_show_xianjin_3);
                            } else if(desc.equals("5元")) {
                                ((ImageView) findView(R.id.jindu_img)).setImageResource(R.drawable.deifen_show_xianjin_5);
                            } else if(desc.equals("10元")) {
                                ((ImageView) findView(R.id.jindu_img)).setImageResource(R.drawable.deifen_show_xianjin_10);
                            } else {
                                ((ImageView) findView(R.id.jindu_img)).setImageResource(R.drawable.deifen_show_xianjin);
                            }
                            findView(R.id.jindu_img).setOnClickListener(view -> openWithdraw(context, callback, view));

                            int exchangeNeed = Integer.parseInt(String.valueOf(response.get("exchange_need")));
                            int point = Integer.parseInt(String.valueOf(response.get("point")));
                            // Math.max stops the shortfall at zero once points exceed the need.
                            // For example, need 3000 and point 3200 shows 0.
                            setHtmlText(R.id.suipian_tip, "还差" + Math.max(exchangeNeed - point, 0) + "金币即可提现" + response.get("exchange_need_desc"));
                            findView(R.id.suipian_tip).setVisibility(View.VISIBLE);
                        }
                    }
                }

                // Closes the popup like the timer button does, but never resets the reward count.
                private void openDetail(Context context, ActionCallback callback, View view) {
                    Intent intent = new Intent(context, DetailActivity.class);
                    intent.putExtra("act", "suipian");
                    context.startActivity(intent);
                    alertDialog.dismiss();

                    // 关闭所有
                    AppConfig.rewardShowing = false;
                    if(callback != null) callback.onComplete();
                }

                private void openWithdraw(Context context, ActionCallback callback, View view) {
                    Intent intent = new Intent(context, TiXianNewActivity.class);
                    intent.putExtra("act", "jinbi");
                    context.startActivity(intent);
                    alertDialog.dismiss();

                    // 关闭所有
                    AppConfig.rewardShowing = false;
                    if(callback != null) callback.onComplete();
                }
            }).update();

            // The count rises only after the layout has been filled without error; an exception
            // earlier skips both the increment and the save.
            rewardCount ++;
            OuterIdPrefs.getInstance().putInt("JILI_REWARD_COUNT", rewardCount);

            // Runs 3000 ms with 1000 ms ticks. The channel view shows the countdown, then becomes
            // the close button.
            new CloseCountdownTimer(this, 3000, 1000, context, callback).start();

            Animation animation = AnimationUtils.loadAnimation(context, R.anim.rotate);
            // The linear interpolator keeps the rotation at a steady speed instead of easing in
            // and out.
            animation.setInterpolator(new LinearInterpolator());
            window.findViewById(R.id.guanghuan).startAnimation(animation);
        } catch (Exception e) {
            // Clears the showing flag and still reports completion, so callers aren't left waiting
            // on a popup that never filled.
            AppConfig.rewardShowing = false;
            alertDialog.dismiss();
            if(callback != null) callback.onComplete();
        }
    }



}
