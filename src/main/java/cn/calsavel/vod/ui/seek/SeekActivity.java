/*
 * The search screen the short-drama tab's search button opens (started with no extras): a plain
 * screen that says what it is.
 */
package cn.calsavel.vod.ui.seek;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cn.calsavel.vod.R;

public class SeekActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setTextSize(18f);
        text.setText(R.string.short_drama_feed_search);
        setContentView(text);
    }
}
