/*
 * Shows the red-packet withdrawal levels, lets the user pick one and submits a withdrawal for it.
 * refreshData fetches the level list, user level and balance into items and fills the fixed rows
 * already in cl_content by position, redrawing the selected row through showItemDetail; onResume
 * calls it on each return to the page. A withdraw click checks the selected level's jindu_val,
 * then tryWithdraw either starts a WeChat bind or calls submitWithdraw, whose success opens the
 * result dialog built by showWithdrawResult. The timer field is shared by that dialog, the
 * dialog's channel button and onDestroy, each of which cancels it.
 */
package cn.norlelia.wz.view.activity;

import http.HttpCallback;
import http.HttpRequest;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.ArrayMap;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import cn.norlelia.wz.view.BaseActivity;
import cn.norlelia.wz.view.WxLoginActivity;
import cn.norlelia.wz.view.custom.CustomApplication;
import cn.norlelia.wz.view.tabactivity.TabTaskAcitivity;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.lxx.xchen.R;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import app.common.AppUtils;
import app.common.OuterIdPrefs;
import app.common.SpanUtil;

import app.dialog.DialogListener;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import ad.reward.ScreenUtil;

import config.AppConfig;

public class TixianForHbActivity extends BaseActivity {

	private ConstraintLayout contentLayout;

	private ProgressBar progressBar;
	private TextView progressText;
	private TextView moneyText;

	private LottieAnimationView pointTip;

	private TextView ruleText;
	private TextView conditionText;
	private TextView tvCurLevel;
	/**
	 * Set when the bind flow leaves for WeChat; onResume clears it and hides the loading indicator
	 * shown before the jump.
	 */
	private boolean waitingBind = false;
	/**
	 * Whether the return-to-game guide overlay may still be shown, read from a preference in
	 * onLoad; showGuideOverlay writes the preference off after showing it.
	 */
	private boolean showGuide = true;

	/**
	 * Raw jindu_val text of the item last shown, parsed again for the progress bar and printed
	 * with a percent sign.
	 */
	private String progressValue;
	private int userLevel;
	/**
	 * Index into items and, equally, into the children of contentLayout; it starts at 0, so the
	 * first level counts as selected before any tap.
	 */
	private int selectedIndex;

	/**
	 * Repeating timer that turns the in-progress result dialog into the paid one; any earlier
	 * timer is cancelled before a new one is created.
	 */
	private Timer timer;

	/**
	 * Level entries from item_hb in row order; empty until the first response, which makes row and
	 * withdraw taps do nothing.
	 */
	private List<ArrayMap<String, Object>> items = new ArrayList<>();

	/**
	 * Does nothing while AppConfig.userInfo is null. A has_wechat other than 1 opens a bind
	 * prompt; otherwise the withdrawal is sent at once.
	 */
	private void tryWithdraw(){
		if (AppConfig.userInfo != null) {
			int hasWechat = parseint(AppConfig.userInfo.get("has_wechat"));
			if (hasWechat != 1) {
				showTipsDialog("提示", "直接提现到您的微信钱包，请先绑定提现微信号", "去绑定", false, new DialogListener() {
					@Override
					public void onCancel(AlertDialog dialog) {
						dialog.dismiss();
					}
					@Override
					public void onConfirm(AlertDialog dialog) {
						// Returns with the dialog still open when WeChat is not installed.
						if (!AppUtils.checkWechatInstalled(mContext, false, "绑定失败，请先安装微信")) return;
						// The flag and the loading indicator stay until onResume runs after coming
						// back from WeChat.
						waitingBind = true;
						AppUtils.showLoading(mContext);
						// 微信授权绑定
						int code = new SecureRandom().nextInt(899999999) + 100000000;
						// nextInt(899999999) yields 0 to 899999998, so code runs from 100000000 to
						// 999999998 and always has nine digits; the same state string is stored in
						// AppConfig and sent with the auth request.
						AppConfig.wxAuthState = "apiduanju_bind_" + code;
						SendAuth.Req req = new SendAuth.Req();
						req.scope = "snsapi_userinfo";
						req.state = AppConfig.wxAuthState;
						// 调用微信授权接口
						AppUtils.getWxApi(mContext).sendReq(req);
						dialog.dismiss();
					}
				});
			} else {
				submitWithdraw();
			}
		}
	}

	/**
	 * items is cleared before refilling, so a repeat call replaces the list instead of appending
	 * to it.
	 */
	private void refreshData(){
		new HttpRequest(mActivity, new HttpCallback(){
			@Override
			public void onSuccess(ArrayMap<String, Object> data) {
				items.clear();
				items.addAll((List<ArrayMap<String, Object>>)data.get("item_hb"));

				userLevel = parseint(data.get("real_user_level"));

				String curlevelText = "当前等级:" + userLevel + "级";
				// The prefix 当前等级: is five characters, so colouring from index 5 to the end marks
				// only the number and unit; level 12 gives an 8-character string whose span 5 to 8
				// covers 12级.
				tvCurLevel.setText(SpanUtil.colorText(curlevelText, R.color.color_FF0000, 5, curlevelText.length()));

				TextView money = findViewById(R.id.tv_money);
				String cashBalance = data.get("cash_balance") + "元";
				money.setText("我的红包" + cashBalance);
				// Row i of contentLayout shows entry i, so the layout must hold at least as many
				// children as item_hb has entries; child 1 of a row holds the level text and child
				// 2 the ration.
				for(int i=0;i<items.size();i++){
					ConstraintLayout itemLayout = (ConstraintLayout)contentLayout.getChildAt(i);

					ArrayMap<String, Object> item = items.get(i);

					// The selected row's detail is redrawn from the fresh data, so the progress
					// panel follows each reload.
					if(selectedIndex == i){
						showItemDetail(item);
					}

					TextView levelText = (TextView)itemLayout.getChildAt(1);
					// Row 0 is labelled as having no level threshold instead of showing its
					// need_level.
					if(i== 0){
						levelText.setText("无门槛提现");
					} else {
						String level = tostring(item.get("need_level"));
						// Only the level number is coloured: 游戏等级 is four characters, so for
						// need_level 15 the span runs from 4 to 6.
						levelText.setText(SpanUtil.colorText("游戏等级" + level + "级", R.color.red, 4, 4 + level.length()));
					}
					TextView tvRatio = (TextView)itemLayout.getChildAt(2);
					tvRatio.setText(tostring(item.get("ration")));
				}



			}
		},"GET").request("https://api.app.example/earn/app/v1/system/cashUnion",null);
	}

	@Override
	protected void onLoad(Bundle savedInstanceState) {
		// The spacer view topheight is resized to the status bar height so content starts below
		// the transparent status bar.
		setStatusBarFullTransparent(false);
		setContentView(R.layout.activity_tixian_for_hb);
		TextView topheight = findViewById(R.id.topheight);
		RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) topheight.getLayoutParams();
		rp.height = getStatusBarHeight();
		topheight.setLayoutParams(rp);

		showGuide = OuterIdPrefs.getInstance().getBoolean("FIRST_TIXIAN_RETURN_GAME_GUIDE", true);

		contentLayout = findViewById(R.id.cl_content);
		moneyText = findViewById(R.id.tv_tixian_money);
		ruleText = findViewById(R.id.tv_tip2);
		conditionText = findViewById(R.id.tv_tip3);
		progressBar = findViewById(R.id.hb_tx_progress);
		progressText = findViewById(R.id.tv_progress);
		pointTip = findViewById(R.id.point_tip);
		tvCurLevel = findViewById(R.id.tv_cur_level);

		// Must follow the lookups above, since the row loop reads contentLayout and the handlers
		// touch pointTip.
		bindClickListeners();

		// 显示指引
		boolean isGuide = OuterIdPrefs.getInstance().getBoolean("IS_HB_TX_GUIDE", false);
		// The pointing hint appears on the first visit only; the preference is written at once, so
		// the hint will not return even if the page closes right away.
		if (!isGuide) {
			pointTip.setVisibility(View.VISIBLE);
			OuterIdPrefs.getInstance().putBoolean("IS_HB_TX_GUIDE", true);
		}
	}
	private void bindClickListeners() {
		findViewById(R.id.back).setOnClickListener(this::onBackButtonClick);
		findViewById(R.id.tv_back).setOnClickListener(this::onTitleBackClick);
		findViewById(R.id.tixian_jilu).setOnClickListener(this::onRecordClick);
		findViewById(R.id.iv_go_tixian).setOnClickListener(this::onWithdrawClick);

		// Each row's position is copied to a final local so its lambda passes that position to
		// onItemClick.
		for(int i=0;i<contentLayout.getChildCount();i++){
			final int index = i;
			contentLayout.getChildAt(i).setOnClickListener(v -> onItemClick(index, v));
		}
	}
	
	private void onBackButtonClick(View v) {
		finish();
	}
	
	private void onTitleBackClick(View v) {
		finish();
	}
	
	/**
	 * Logged-out users are sent to the login screen instead of the record list.
	 */
	private void onRecordClick(View v) {
		if (AppConfig.loggedIn) {
			Intent intent = new Intent(mActivity, DetailActivity.class);
			startActivity(intent);
		} else {
			startActivity(WxLoginActivity.class);
		}
	}
	
	private void onWithdrawClick(View v) {
		// Nothing happens until the levels have loaded.
		if (selectedIndex >= items.size()) return;
		pointTip.setVisibility(View.GONE);
		// jindu_val of 100 or more means the selected level is reached.
		float jinduVal = Float.parseFloat(tostring(items.get(selectedIndex).get("jindu_val")));
		if(jinduVal>=100){
			tryWithdraw();
		} else {
			// A level not yet reached opens an upgrade prompt whose positive action is handled by
			// UpgradeListener.
			showTipsDialog("温馨提示", "当前等级不足，快去玩游戏领过关红包吧", "去升级", true, new UpgradeListener(this));
		}
	}
	
	/**
	 * Taps that arrive before the data, or on rows beyond the item count, are ignored.
	 */
	private void onItemClick(int index, View v) {
		if (index >= items.size()) return;
		pointTip.setVisibility(View.GONE);
		selectedIndex = index;
		ArrayMap<String, Object> item = items.get(index);
		showItemDetail(item);
	}

	
	/**
	 * Hides the three guide views and stops the cover from catching taps, so the page underneath
	 * responds again.
	 */
	private void onGuideCoverClick(View v) {
		findViewById(R.id.ll_guide_cover).setVisibility(View.GONE);
		findViewById(R.id.iv_guide_finger).setVisibility(View.GONE);
		findViewById(R.id.iv_guide_content).setVisibility(View.GONE);
		findViewById(R.id.ll_guide_cover).setClickable(false);
	}
	
	/**
	 * Dismisses the result dialog and calls onResume directly, which reloads the list and balance.
	 * The timer is cancelled so a pending paid view does not open after the user has left the
	 * in-progress dialog.
	 */
	private void onDialogChannelClick(AlertDialog dlg, View v) {
		dlg.dismiss();
		// 更新余额
		onResume();

		if(timer != null){
			timer.cancel();
			timer = null;
		}

		showGuideOverlay();
	}
	
	/**
	 * Shows the guide cover with an animated finger GIF and writes false to the preference, so
	 * later visits read showGuide as false.
	 */
	private void showGuideOverlay() {
		if (showGuide) {
			findViewById(R.id.ll_guide_cover).setVisibility(View.VISIBLE);
			findViewById(R.id.iv_guide_finger).setVisibility(View.VISIBLE);
			findViewById(R.id.iv_guide_content).setVisibility(View.VISIBLE);
			Glide.with(this).asGif().apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.RESOURCE)).load(R.drawable.ic_guide_finger).into((ImageView)findViewById(R.id.iv_guide_finger));
			findViewById(R.id.ll_guide_cover).setOnClickListener(this::onGuideCoverClick);
			OuterIdPrefs.getInstance().putBoolean("FIRST_TIXIAN_RETURN_GAME_GUIDE", false);
		}
	}


	/**
	 * Count of paid views opened by the timer in the current flow; reset whenever an in-progress
	 * dialog starts a new timer.
	 */
	private int timerCount = 0;
	/**
	 * An empty money shows an icon in place of the amount. Status 3 is paid, 1 in progress,
	 * anything else under review; the status picks the step image, time label, its left margin and
	 * the tip. Example: status 2 loads the review image and shows 预计需1个工作日 with a 125dp margin and
	 * the one-working-day tip.
	 */
	private void showWithdrawResult(String money, int status) {
		AlertDialog dlg = new AlertDialog.Builder(mContext).create();
		dlg.show();
		Window window = dlg.getWindow();

		// The dialog is shown first so that getWindow returns a window whose content can then be
		// replaced with the custom layout.
		window.setContentView(R.layout.dialog_xianjin);
		
		// Back presses and outside taps do not close it; the channel button or the timer does.
		dlg.setCancelable(false);
		
		setText(window, R.id.money, money);

		setText(window, R.id.title, "提现申请成功");

		window.findViewById(R.id.ico).setVisibility(strempty(money) ? View.VISIBLE : View.GONE);
		window.findViewById(R.id.show_money).setVisibility(strempty(money) ? View.GONE : View.VISIBLE);

		// The root is stretched to the full screen height and width, so the dialog covers the
		// page.
		ViewGroup root = window.findViewById(R.id.root);
		ViewGroup.LayoutParams lp = root.getLayoutParams();
		lp.height = ScreenUtil.getScreenHeight(mContext);
		lp.width = ScreenUtil.dp2px(mContext, ScreenUtil.getScreenWidthDp(mContext));
		root.setLayoutParams(lp);

		if(status==3) {
			Glide.with(mActivity).load(R.drawable.dialog_xianjin_finish).into((ImageView) window.findViewById(R.id.step));
			setText(window, R.id.showmsg, "<font color='#FC0C0C'>" + money + "元</font>已打款到微信，请查收");
			window.findViewById(R.id.showwx).setVisibility(View.VISIBLE);
			// Hides the showwx view three seconds after the paid view opens; ticks do nothing.
			new CountDownTimer(3000, 1000) {
				@Override
				public void onTick(long arg0) {}
				@Override
				public void onFinish() {
					window.findViewById(R.id.showwx).setVisibility(View.INVISIBLE);
				}
			}.start();
		} else if(status==1) {
			Glide.with(mActivity).asGif().apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.RESOURCE)).load(R.drawable.dialog_xianjin_step_gif).into((ImageView) window.findViewById(R.id.step));
		} else {
			Glide.with(mActivity).load(R.drawable.dialog_xianjin_step_sh).into((ImageView) window.findViewById(R.id.step));
		}
		setText(window, R.id.time, status == 1 ? "预计需10秒" : "预计需1个工作日");

		TextView timeText = window.findViewById(R.id.time);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) timeText.getLayoutParams();
		params.leftMargin = diptopx(status == 1 ? 137 : 125);
		timeText.setLayoutParams(params);

		window.findViewById(R.id.time).setVisibility(status != 3 ? View.VISIBLE : View.GONE);

		setText(window, R.id.tip, (status == 1 ? "预计10秒内到账，请留意您的微信钱包" : (status== 2 ? "我们将在1个工作日内审核并打款，请留意您的微信钱包" : "已打款到您的微信钱包，请查看微信零钱明细")));

		window.findViewById(R.id.channel).setOnClickListener(v -> onDialogChannelClick(dlg, v));

		// Status 1 is followed by the paid view: the timer fires after 6 seconds and is cancelled
		// once timerCount reaches 1, so the paid view shows once.
		if(status==1) {
			// Each in-progress dialog restarts the count and replaces any earlier timer.
			timerCount = 0;
			if(timer != null){
				timer.cancel();
				timer = null;
			}
			timer = new Timer();
			timer.schedule(new TimerTask() {
				public void run() {
					// TimerTask runs on a background thread, so the dialog work is posted to the
					// UI thread; the paid dialog opens before the current one is dismissed.
					runOnUiThread(() -> {
						showWithdrawResult(money, 3);
						dlg.dismiss();
						timerCount++;
						if(timerCount >= 1){
							if(timer != null){
								timer.cancel();
								timer = null;
							}
						}
					});
				}
			}, 6000, 6000);
		}
	}


	// 提交提现
	private void submitWithdraw() {
		// Sends pos=2 with the level_id of the selected item and the common parameters; the
		// loading indicator is hidden on success, on error and on finish.
		AppUtils.showLoading(mContext);

		HttpCallback callback = new HttpCallback(){
			@Override
			public void onSuccess(ArrayMap<String,Object> data) {
				// The result dialog uses the returned amount and status; the list is reloaded so
				// balance and progress match the new state.
				showWithdrawResult(tostring(data.get("amount")), parseint(data.get("status")));
				refreshData();
				AppUtils.hideLoading();
			}

			@Override
			public void onError(ArrayMap<String,Object> data, Context context) {
				try {
					// A response without code becomes -1 and falls through to the default handler
					// below.
					int code = data.containsKey("code") ? parseint(data.get("code")) : -1;

					if (code == 40354) {
						showCustomTipsDialog("提示", tostring(data.get("message")));
					} else  if(code == 40305) {

					}else if (code == 40360) {
						// The task dialog appears only when details holds vdown_id; otherwise this
						// code shows nothing.
						if (data.containsKey("details")) {
							@SuppressWarnings("unchecked")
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
										CustomApplication app = ((CustomApplication) getApplicationContext());
										// When the task tab opened this page, the task id goes
										// back as a result; otherwise the tab is started with it.
										// This page closes in both cases.
										if(app.isPreviousActivity(TabTaskAcitivity.class)){
											Intent intent = new Intent();
											intent.putExtra("taskid", taskId);
											setResult(RESULT_OK, intent);  // 携带数据返回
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
					}else if (code == 40306) {
						// The title defaults to 温馨提示 unless details supplies one; the message
						// comes from the top level of data.
						String title = "温馨提示";
						if (data.containsKey("details")) {
							@SuppressWarnings("unchecked")
							ArrayMap<String, Object> details = (ArrayMap<String, Object>) data.get("details");
							if (details.containsKey("title")) {
								title = tostring(details.get("title"));
							}
						}
						showTipsDialog(title, tostring(data.get("message")), "好的", true, null);
					} else {
						// Code 1001 is silent; every other unhandled code goes to the default
						// error handling.
						if(code!=1001) super.onError(data, context);
					}
				} catch (Exception e) {
					// A malformed payload is only logged, so the loading indicator below is still
					// hidden.
					e.printStackTrace();
				}
				AppUtils.hideLoading();
			}

			@Override
			public void onFinish() {
				AppUtils.hideLoading();
			}
		};
		new HttpRequest(mContext, callback).request("https://api.app.example/earn/app/v1/system/cashUnion", "pos=2&level_id=" + items.get(selectedIndex).get("level_id") + "&" + AppUtils.getCommonParams(mContext));
	}

	
	/**
	 * Fills the detail panel from one item and restyles every row; the last character of desc is
	 * set to size 18.
	 */
	private void showItemDetail(ArrayMap<String, Object> item) {
		progressValue = tostring(item.get("jindu_val"));
		String desc = String.valueOf(item.get("desc"));
		moneyText.setText(SpanUtil.sizeText(desc, 18, desc.length() - 1, desc.length()));
		float jinduVal = Float.parseFloat(tostring(item.get("jindu_val")));
		// A reached target hides the condition line and changes the rule text to say the whole
		// balance can be taken at the given ration.
		if(jinduVal>=100){
			conditionText.setVisibility(View.GONE);
			ruleText.setText("恭喜达成目标，红包可按" + item.get("ration") + "全部提现至微信");
		} else {
			conditionText.setVisibility(View.VISIBLE);
			ruleText.setText("提现条件:游戏等级达到" + item.get("need_level") + "级，红包可按" + item.get("ration") + "全部提现至微信");
		}
		conditionText.setText("当前游戏等级:"+userLevel+"级，进度需达到100%可提");
		// Progress above 0 and below 5 is drawn as 5 so a small value stays visible: 2.3 shows 5,
		// 0 shows 0, and 57.8 shows 57 because the cast truncates, while the text keeps the raw
		// value.
		if(Float.parseFloat(progressValue)<5 && Float.parseFloat(progressValue)>0){
			progressBar.setProgress(5);
		} else {
			progressBar.setProgress((int) Float.parseFloat(progressValue));
		}
		progressText.setText(progressValue+"%");

		for(int i=0;i<contentLayout.getChildCount();i++){
			ConstraintLayout itemLayout = (ConstraintLayout)contentLayout.getChildAt(i);
			// The selected row gets the highlighted border, a visible child 0 marker and green
			// text; the others get the plain border, a hidden marker and grey text.
			if(selectedIndex == i){
				itemLayout.setBackgroundResource(R.drawable.tixian_item_sel_border);
				itemLayout.getChildAt(0).setVisibility(View.VISIBLE);
				((TextView)itemLayout.getChildAt(1)).setTextColor(0xff4ab43a);
				((TextView)itemLayout.getChildAt(2)).setTextColor(0xff4ab43a);
			} else {
				itemLayout.setBackgroundResource(R.drawable.tixian_item_border);
				itemLayout.getChildAt(0).setVisibility(View.GONE);
				((TextView)itemLayout.getChildAt(1)).setTextColor(0xff999999);
				((TextView)itemLayout.getChildAt(2)).setTextColor(0xff49535c);
			}
		}

	}




	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every return, so the list, balance and progress reload after any other page or a
		// WeChat round trip.
		refreshData();

		// Ends the bind wait started in tryWithdraw.
		if (waitingBind) {
			waitingBind = false;
			AppUtils.hideLoading();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A pending paid view must not open on a closed page.
		if(timer != null){
			timer.cancel();
			timer = null;
		}
	}


}
