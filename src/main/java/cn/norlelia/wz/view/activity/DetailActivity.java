/*
 * Sets the records screen's title from the act extra and closes on back.
 */
package cn.norlelia.wz.view.activity;

import android.os.Bundle;

import cn.norlelia.wz.view.BaseActivity;

import com.lxx.xchen.R;

/** Records; the extra "act" says which (jinbi, suipian, tixian, kankan). */
public class DetailActivity extends BaseActivity {

    @Override
    protected void onLoadContentView() {
        setContentView(R.layout.activity_detail);
    }

    @Override
    protected void onLoad(Bundle savedInstanceState) {
        String act = getIntent().getStringExtra("act");
        // "tixian" gives the withdrawal-record title; any other or missing act gives the generic
        // "明细". Calling equals on the literals also handles a null act.
        setText(R.id.title, "jinbi".equals(act) ? "金币明细" : "suipian".equals(act) ? "碎片明细"
                : "tixian".equals(act) ? "提现记录" : "kankan".equals(act) ? "看看赚明细" : "明细");
        findViewById(R.id.back).setOnClickListener(v -> finish());
    }
}
