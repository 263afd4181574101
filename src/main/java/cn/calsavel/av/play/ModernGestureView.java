/*
 * The landscape player's gesture overlay, a gesture component of the video player: while a finger
 * slides over the video the player's gesture controller calls onStartSlide, then
 * onPositionChange (horizontal seek), onBrightnessChange or onVolumeChange on each move, and
 * onStopSlide on release. A seek shows its target and the duration in the middle; brightness and
 * volume fill a level bar (R.id.pb_brightness / R.id.pb_volume) inside its own side panel. A
 * caller that draws the levels itself overrides the two level callbacks and hides the panels
 * (ShortDramaLandscapeController does, so only the seek time shows there).
 */
package cn.calsavel.av.play;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.calsavel.vod.R;

import xyz.doikki.videoplayer.controller.ControlWrapper;
import xyz.doikki.videoplayer.controller.IGestureComponent;
import xyz.doikki.videoplayer.util.PlayerUtils;

public class ModernGestureView extends FrameLayout implements IGestureComponent {

    private final TextView seekText;
    private final ProgressBar brightnessBar;
    private final ProgressBar volumeBar;

    public ModernGestureView(@NonNull Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_modern_gesture_view, this, true);
        seekText = findViewById(R.id.tv_gesture_seek);
        brightnessBar = findViewById(R.id.pb_brightness);
        volumeBar = findViewById(R.id.pb_volume);
    }

    @Override
    public void attach(@NonNull ControlWrapper controlWrapper) {
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onStartSlide() {
    }

    /** Hides the seek time and both level panels. */
    @Override
    public void onStopSlide() {
        seekText.setVisibility(GONE);
        ((View) brightnessBar.getParent()).setVisibility(GONE);
        ((View) volumeBar.getParent()).setVisibility(GONE);
    }

    /** Shows "target / duration", e.g. 01:05 / 03:20, with ▶▶ forward and ◀◀ back. */
    @Override
    public void onPositionChange(int slidePosition, int currentPosition, int duration) {
        seekText.setText((slidePosition >= currentPosition ? "▶▶ " : "◀◀ ")
                + PlayerUtils.stringForTime(slidePosition) + " / " + PlayerUtils.stringForTime(duration));
        seekText.setVisibility(VISIBLE);
    }

    @Override
    public void onBrightnessChange(int percent) {
        brightnessBar.setProgress(percent);
        ((View) brightnessBar.getParent()).setVisibility(VISIBLE);
    }

    @Override
    public void onVolumeChange(int percent) {
        volumeBar.setProgress(percent);
        ((View) volumeBar.getParent()).setVisibility(VISIBLE);
    }

    @Override
    public void onVisibilityChanged(boolean isVisible, Animation anim) {
    }

    @Override
    public void onPlayStateChanged(int playState) {
    }

    @Override
    public void onPlayerStateChanged(int playerState) {
    }

    @Override
    public void setProgress(int duration, int position) {
    }

    @Override
    public void onLockStateChanged(boolean isLocked) {
    }
}
