/*
 * An activity that serves as a share sheet. On load it binds four buttons and fetches a title,
 * description, link and image URL from the server, then downloads the image with Glide. Sharing to
 * a chat or to moments first checks that WeChat is installed and goes ahead only once the image
 * has arrived. The page sent carries the fetched link, title and description, with the bundled
 * logo as its thumbnail. Copying puts the title and link together on the clipboard; back presses
 * are ignored, so the close button is the way out.
 */
package cn.norlelia.wz.view.dialog;

import http.HttpCallback;
import http.HttpRequest;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.ArrayMap;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import app.common.AppUtils;

import cn.norlelia.wz.view.BaseActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.lxx.xchen.R;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import config.AppConfig;

public class ShareDialog extends BaseActivity {

    /**
     * These four fields stay empty until fetchShareInfo succeeds, so copying before then copies an
     * empty string.
     */
    private String refUrl = "";
    private String title = "";
    private String desc = "";
    private String imgUrl = "";
    /**
     * Set by Glide once the image loads. Until then, both share buttons do nothing.
     */
    private Bitmap thumbnail;


    /**
     * The empty body swallows back presses, leaving the channel button as the only way to finish.
     */
    @Override
    public void onBackPressed() {

    }

    private void fetchShareInfo() {

        HttpRequest request = new HttpRequest(mContext, new HttpCallback() {
            @Override
            public void onSuccess(ArrayMap<String, Object> response) {
                title = tostring(response.get("title"));
                desc = tostring(response.get("desc"));
                refUrl = tostring(response.get("ref"));
                imgUrl = tostring(response.get("img_url"));

                // The response can arrive after the sheet has closed, so the image load is skipped
                // when the activity is already finishing.
                if(!mActivity.isFinishing()) {
                    Glide.with(mContext)
                            .asBitmap()
                            .load(imgUrl)
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                    thumbnail = resource;
                                }
                            });
                }
            }
        }, "GET");

        request.request("https://api.service.example/earn/app/v1/system/appShare", null);
    }

    private void shareToWechat(View view) {
        // 检查是否安装微信客户端
        if(!AppUtils.checkWechatInstalled(this.mContext, false, "分享失败，请先安装微信")) {
            return;
        }
        // A null thumbnail means the image hasn't loaded yet, and the tap is dropped without any
        // message.
        if (thumbnail != null) {
            AppUtils.registerWx(this.mContext);
            shareWebpage(SendMessageToWX.Req.WXSceneSession);
        }
    }

    private void shareToMoments(View view) {
        // 检查是否安装微信客户端
        if(!AppUtils.checkWechatInstalled(this.mContext, false, "分享失败，请先安装微信")) {
            return;
        }
        if (thumbnail != null) {
            AppUtils.registerWx(this.mContext);
            shareWebpage(SendMessageToWX.Req.WXSceneTimeline);
        }
    }

    private void copyLink(View view) {
        AppUtils.copyText(mContext, this.title + this.refUrl);
    }

    private void closeDialog(View view) {

        this.finish();
    }


    private void shareWebpage(int scene) {
        // 加载分享缩略图
        BitmapDrawable bitmapDrawable = (BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.ic_wx_share_logo);
        Bitmap bmp = bitmapDrawable.getBitmap();

        // Records the share channel in shared config before the request goes out.
        AppConfig.shareChannel = "apiduanju_share";

        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = this.refUrl;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = this.title;
        msg.description = this.desc;
        msg.thumbData = AppUtils.bmpToBytes(bmp, false);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time makes each request's transaction id distinct.
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = msg;
        req.scene = scene;

        // 调用api接口发送数据到微信
        AppUtils.getWxApi(this).sendReq(req);
    }



    @Override
    protected void onLoad(Bundle savedInstanceState) {
        // The zhuli extra swaps in a different title and shows an extra description view.
        if(getIntent().hasExtra("zhuli")) {
            setText(com.kwad.sdk.R.id.title, "邀请好友助力");
            this.findViewById(R.id.zhuli_desc).setVisibility(View.VISIBLE);
        }

        this.findViewById(R.id.wechat).setOnClickListener(this::shareToWechat);
        this.findViewById(R.id.pyq).setOnClickListener(this::shareToMoments);
        this.findViewById(R.id.lianjie).setOnClickListener(this::copyLink);
        this.findViewById(R.id.channel).setOnClickListener(this::closeDialog);
        this.fetchShareInfo();
    }

    @Override
    protected void onLoadContentView() {
        setContentView(R.layout.dialog_share);
        this.setStatusBarFullTransparent(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the WeChat API on every resume, including the return from a share.
        AppUtils.refreshWxApi();
    }

}
