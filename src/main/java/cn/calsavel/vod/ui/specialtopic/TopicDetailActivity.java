/*
 * A topic's page, opened by a topic deep link (MainActivity) or a favourite topic: start puts the
 * topic id in the intent, and the screen, in its plainest form, shows which topic it was handed.
 */
package cn.calsavel.vod.ui.specialtopic;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class TopicDetailActivity extends AppCompatActivity {
    public static final String EXTRA_TOPIC_ID = "topic_id";

    public static void start(Context context, String topicId) {
        Intent intent = new Intent(context, TopicDetailActivity.class).putExtra(EXTRA_TOPIC_ID, topicId);
        if (!(context instanceof android.app.Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setTextSize(20f);
        text.setText("专题 " + getIntent().getStringExtra(EXTRA_TOPIC_ID));
        setContentView(text);
    }
}
