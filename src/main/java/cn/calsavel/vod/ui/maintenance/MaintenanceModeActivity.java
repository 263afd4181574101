/*
 * The maintenance gate: the platform config's "maintenance" value ({"enabled": .., "message": ..})
 * says whether the service is down for maintenance (isMaintenanceMode, which MainActivity checks
 * on every resume); the screen shows the configured message.
 */
package cn.calsavel.vod.ui.maintenance;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

import helper.AppConfigStore;

public class MaintenanceModeActivity extends AppCompatActivity {

    private static JSONObject config() {
        String json = AppConfigStore.getConfigValue("maintenance");
        try {
            return TextUtils.isEmpty(json) ? null : new JSONObject(json);
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isMaintenanceMode() {
        JSONObject config = config();
        return config != null && config.optBoolean("enabled", false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JSONObject config = config();
        String message = config == null ? "" : config.optString("message", "");
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setTextSize(18f);
        text.setText(TextUtils.isEmpty(message) ? "系统维护中，请稍后再试" : message);
        setContentView(text);
    }
}
