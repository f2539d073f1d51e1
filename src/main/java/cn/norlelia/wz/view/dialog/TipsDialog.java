/*
 * An activity that shows a simple message. The title comes from an optional title extra, and the
 * message from the message extra. Both the ok and channel buttons just finish it, and back presses
 * are ignored. The bg view gets a translucent black fill so it looks like a dialog over the
 * previous screen.
 */
package cn.norlelia.wz.view.dialog;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import cn.norlelia.wz.view.BaseActivity;

import com.kwad.sdk.R;

public class TipsDialog extends BaseActivity {


    @Override
    public void onBackPressed() {

    }



    private void onOkClick(View view) {
        this.finish();
    }

    private void onCloseClick(View view) {
        this.finish();
    }


    @Override
    protected void onLoad(Bundle savedInstanceState) {
        if(getIntent().hasExtra("title")) {
            this.setText(R.id.title, getIntent().getStringExtra("title"));
        }
        this.setText(R.id.message, getIntent().getStringExtra("message"));

        this.findViewById(com.lxx.xchen.R.id.ok).setOnClickListener(this::onOkClick);
        this.findViewById(com.lxx.xchen.R.id.channel).setOnClickListener(this::onCloseClick);
    }

    @Override
    protected void onLoadContentView() {
        setContentView(com.lxx.xchen.R.layout.dialog_tips);
        this.setStatusBarFullTransparent(false);
        findViewById(com.lxx.xchen.R.id.bg).setBackgroundColor(Color.parseColor("#99000000"));
    }
}
