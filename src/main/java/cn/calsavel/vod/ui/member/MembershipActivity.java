/*
 * The VIP membership screen, plain: billing has no service here, so it shows whether the user is a
 * VIP (PlaybackConfig) and its pay button answers unpaid. start() opens it from anywhere (the top
 * activity, else the application), as UnlockDialog calls it.
 */
package cn.calsavel.vod.ui.member;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.blankj.utilcode.util.ActivityUtils;

import app.auth.PlaybackConfig;
import app.auth.ToastUtils;
import cn.calsavel.vod.App;
import cn.calsavel.vod.R;

public class MembershipActivity extends AppCompatActivity {

    public static void start() {
        Context context = ActivityUtils.getTopActivity() != null ? ActivityUtils.getTopActivity() : App.getInstance();
        Intent intent = new Intent(context, MembershipActivity.class);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_billing);
        ((TextView) findViewById(R.id.tv_billing_title)).setText(R.string.billing_vip_title);
        ((TextView) findViewById(R.id.tv_billing_state)).setText(PlaybackConfig.isVip()
                ? R.string.billing_vip_state_on : R.string.billing_vip_state_off);
        Button pay = findViewById(R.id.btn_billing_pay);
        pay.setText(R.string.billing_vip_pay);
        pay.setOnClickListener(v -> ToastUtils.showToast(this, getString(R.string.billing_unpaid)));
    }
}
