/*
 * Shows a QR code image fetched from the server and lets the user save it. onLoadContentView sets
 * the layout and sizes the status bar spacer; onLoad shows the loading indicator, starts the GET
 * request and wires the back button. The save button gets its listener only after a non-empty url
 * arrives, and the loading indicator is hidden on success, error and finish.
 */
package cn.norlelia.wz.view.activity;

import http.HttpCallback;
import http.HttpRequest;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.ArrayMap;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.norlelia.wz.view.BaseActivity;

import com.bumptech.glide.Glide;
import com.lxx.xchen.R;

import app.common.AppUtils;

public class WaiMaiActivity extends BaseActivity {

	@Override
	protected void onLoadContentView() {
		setContentView(R.layout.activity_waimai);
		setStatusBarFullTransparent(false);
		TextView topheight = findViewById(R.id.topheight);
		RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) topheight.getLayoutParams();
		rp.height = getStatusBarHeight();
		topheight.setLayoutParams(rp);
	}

	@Override
	protected void onLoad(Bundle savedInstanceState) {
		AppUtils.showLoading(mContext);

		loadQrCode();

		findViewById(R.id.back).setOnClickListener(this::onBackClick);
	}

	private void onBackClick(View v) {
		finish();
	}

	// 载入二维码
	protected void loadQrCode() {
		HttpCallback callback = new HttpCallback(){
			private void saveQrCode(View v) {
				ImageView imgQrCode = findViewById(R.id.ewm);
				// The drawing cache is switched on to read the view's current rendering and copied
				// with createBitmap before being switched off, since turning it off releases the
				// cached bitmap.
				imgQrCode.setDrawingCacheEnabled(true);
				Bitmap bitmap = Bitmap.createBitmap(imgQrCode.getDrawingCache());
				imgQrCode.setDrawingCacheEnabled(false);
				AppUtils.saveBitmap(mContext , bitmap).length();
				showSuccessToast("保存成功");
			}
			@Override
			public void onSuccess(ArrayMap<String,Object> data) {
				// Without a url the image stays empty and the save button gets no listener.
				if (data.containsKey("url") && !strempty(data.get("url"))) {
					Glide.with(mContext).load(tostring(data.get("url"))).into((ImageView) findViewById(R.id.ewm));
					findViewById(R.id.save_ewm).setOnClickListener(this::saveQrCode);
				}
				AppUtils.hideLoading();
			}

			@Override
			public void onError(ArrayMap<String,Object> data, Context context) {
				super.onError(data, context);
				AppUtils.hideLoading();
			}

			@Override
			public void onFinish() {
				AppUtils.hideLoading();
			}
		};
		// The request is a GET with no parameters.
		new HttpRequest(mContext, callback,"GET").request("https://api.app.example/api/v2/zhuan/mp", null);
	}
	
}
