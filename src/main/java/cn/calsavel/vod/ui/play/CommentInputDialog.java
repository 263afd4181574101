/*
 * The dialog in which a comment or a reply is typed, docked at the bottom of the screen with the
 * keyboard up: a title ("发表评论" / "回复 @name"), the text field (starting with initialText) and a send
 * button. Send hands the text as typed to the listener's onSubmit; the dialog stays open, because
 * the caller checks the text, posts it and dismisses the dialog only once the post went through.
 * Cancelling (back, a touch outside) calls onCancel; onMessage carries a notice for the user (this
 * dialog raises none of its own). The listener comes in two shapes that are one listener: Callback,
 * and OnSubmitListener, which names the notice onError.
 */
package cn.calsavel.vod.ui.play;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialog;

import cn.calsavel.vod.R;

public class CommentInputDialog extends AppCompatDialog {

    public interface Callback {
        void onCancel();

        void onSubmit(@NonNull String content);

        void onMessage(@NonNull String info);
    }

    /** The same listener with the notice named onError. */
    public interface OnSubmitListener extends Callback {
        void onError(@NonNull String message);

        @Override
        default void onMessage(@NonNull String info) {
            onError(info);
        }
    }

    private final String title;
    private final String initialText;
    private final Callback callback;

    public CommentInputDialog(Context context, String title, String initialText, Callback callback) {
        super(context, R.style.CommentInputDialogStyle);
        this.title = title;
        this.initialText = initialText;
        this.callback = callback;
        setOnCancelListener(d -> callback.onCancel());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_comment_input);
        Window window = getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.BOTTOM);
        }
        TextView titleView = findViewById(R.id.tv_comment_input_title);
        EditText input = findViewById(R.id.et_comment_input);
        titleView.setText(title);
        input.setText(initialText);
        input.setSelection(input.length());
        input.requestFocus();
        findViewById(R.id.tv_comment_input_send)
                .setOnClickListener(v -> callback.onSubmit(input.getText().toString()));
    }
}
