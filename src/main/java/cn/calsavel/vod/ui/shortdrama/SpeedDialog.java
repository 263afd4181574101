/*
 * Shows a bottom sheet listing six fixed playback speeds, marks the row that matches the speed
 * passed in, and reports a tapped row to the caller before closing. The constructor only stores
 * the current speed and the listener. onCreate inflates the layout, clears the sheet background
 * and attaches SpeedAdapter. The adapter reads the parallel speeds and speedLabels arrays by
 * position to bind each row.
 */
package cn.calsavel.vod.ui.shortdrama;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.calsavel.vod.R;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import androidx.annotation.NonNull;

import app.auth.ThemeColorHelper;

public class SpeedDialog extends BottomSheetDialog {

    public final float initialSpeed;
    public final OnSpeedSelectedListener listener;

    public interface OnSpeedSelectedListener {
        void onSpeedSelected(float speed, String label);
    }

    /**
     * speeds and speedLabels are parallel arrays, so index i of one describes index i of the
     * other. getItemCount uses the length of speeds alone, so both arrays must keep the same
     * length and order, fastest first.
     */
    public static final float[] speeds = {3.0f, 2.0f, 1.5f, 1.25f, 1.0f, 0.75f};
    public static final String[] speedLabels = {"3.0x", "2.0x", "1.5x", "1.25x", "1.0x（默认）", "0.75x"};

    public SpeedDialog(@NonNull Context context, float currentSpeed, OnSpeedSelectedListener listener) {
        super(context, R.style.BottomSheetDialogStyle);
        this.initialSpeed = currentSpeed;
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_short_drama_speed, null);
        setContentView(view);

        Window window = getWindow();
        if (window != null) {
            // The sheet container is found through the window by the Material component's id.
            // Making it transparent lets the inflated layout's own background show
            // instead.
            View bottomSheet = window.findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                bottomSheet.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        ImageView ivClose = view.findViewById(R.id.iv_speed_close);
        if (ivClose != null) {
            ivClose.setOnClickListener(v -> dismiss());
        }

        RecyclerView rvSpeedList = view.findViewById(R.id.rv_speed_list);
        if (rvSpeedList != null) {
            rvSpeedList.setLayoutManager(new LinearLayoutManager(getContext()));
            rvSpeedList.setAdapter(new SpeedAdapter());
        }
    }

    public class SpeedAdapter extends RecyclerView.Adapter<SpeedAdapter.SpeedViewHolder> {

        public final int accentColor;

        public SpeedAdapter() {
            // The accent colour is read once, when onCreate builds the adapter, not on every bind.
            // A result of 0 is replaced by a fixed green at bind time.
            this.accentColor = ThemeColorHelper.getThemeColor(getContext());
        }

        @NonNull
        @Override
        public SpeedViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_short_drama_speed, parent, false);
            return new SpeedViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull SpeedViewHolder holder, int position) {
            float speed = speeds[position];
            String label = speedLabels[position];
            // A 0.05 tolerance avoids exact float equality. For example, a current speed of 1.25
            // matches only the 1.25x row, because its nearest neighbours differ by 0.25. A speed
            // not in the list, such as 1.1, marks no row.
            boolean isSelected = Math.abs(speed - initialSpeed) < 0.05f;

            int primaryColor = ContextCompat.getColor(holder.itemView.getContext(),
                    R.color.short_drama_sheet_text_primary);
            // Fall back to a fixed green when no theme accent color is available
            int accentResolved = accentColor != 0 ? accentColor : 0xFF00B578;

            holder.label.setText(label + (isSelected ? "  ✓" : ""));

            if (isSelected) {
                holder.label.setTextColor(accentResolved);
                holder.label.setTypeface(null, android.graphics.Typeface.BOLD);
            } else {
                holder.label.setTextColor(primaryColor);
                holder.label.setTypeface(null, android.graphics.Typeface.NORMAL);
            }

            // The listener gets the row's own speed and its label without the check mark appended
            // above. The dialog closes even when no listener was given.
            holder.itemView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onSpeedSelected(speed, label);
                }
                dismiss();
            });
        }

        @Override
        public int getItemCount() {
            return speeds.length;
        }

        public class SpeedViewHolder extends RecyclerView.ViewHolder {
            public final TextView label;

            public SpeedViewHolder(View itemView) {
                super(itemView);
                label = itemView.findViewById(R.id.tv_speed_label);
            }
        }
    }
}
