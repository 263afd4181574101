/*
 * The coin top-up screen, plain: billing has no service here, so it shows the user's coin balance
 * (PlaybackConfig's user info, 0 without one) and its pay button answers unpaid. start() opens it
 * from anywhere (the top activity, else the application), as UnlockDialog calls it.
 */
package cn.calsavel.vod.ui.coin;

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
import cn.calsavel.vod.bean.UserInfoBean;

public class CoinActivity extends AppCompatActivity {

    public static void start() {
        Context context = ActivityUtils.getTopActivity() != null ? ActivityUtils.getTopActivity() : App.getInstance();
        Intent intent = new Intent(context, CoinActivity.class);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_billing);
        UserInfoBean user = PlaybackConfig.getUserInfo();
        ((TextView) findViewById(R.id.tv_billing_title)).setText(R.string.billing_coin_title);
        ((TextView) findViewById(R.id.tv_billing_state)).setText(
                getString(R.string.billing_coin_balance, user != null ? user.getCoinBalance() : 0L));
        Button pay = findViewById(R.id.btn_billing_pay);
        pay.setText(R.string.billing_coin_pay);
        pay.setOnClickListener(v -> ToastUtils.showToast(this, getString(R.string.billing_unpaid)));
    }
}
