/*
 * Draws a custom seek bar for the short-drama player: a rounded track, a buffered overlay and a
 * themed played part, with a white thumb whose shape and size depend on the play state and
 * orientation. Callers set progress, secondary progress, state and landscape mode, and each setter
 * clamps or filters its value and redraws only on a change. Touches become progress values sent to
 * OnSeekListener, and while a drag is under way setProgress ignores outside updates so playback
 * ticks don't pull the thumb away from the finger.
 */
package cn.calsavel.vod.ui.shortdrama;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import app.auth.ThemeColorHelper;

import theme.ThemeFallback;

public class ShortDramaProgressBar extends View {
    /**
     * Any state other than PAUSED or PLAYING is drawn as idle.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_PAUSED = 1;
    public static final int STATE_PLAYING = 2;

    /**
     * Scale for both progress values: with 1000, each unit is one thousandth of the bar width.
     */
    public int max = 1000;
    public int progress = 0;
    public int secondaryProgress = 0;
    public int state = STATE_IDLE;

    /**
     * Set from ACTION_DOWN until UP or CANCEL; it blocks setProgress and forces the expanded
     * drawing.
     */
    public boolean dragging = false;

    public boolean landscape = false;

    public final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint secondaryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public final RectF rect = new RectF();

    /**
     * Zero means unset, and getThemeColor then looks the color up again on every draw.
     */
    public int themeColor;

    public interface OnSeekListener {
        void onProgressChanged(ShortDramaProgressBar seekBar, int progress, boolean fromUser);
        void onStartTrackingTouch(ShortDramaProgressBar seekBar);
        void onStopTrackingTouch(ShortDramaProgressBar seekBar);
    }

    public OnSeekListener seekListener;

    public ShortDramaProgressBar(Context context) {
        super(context);
        init(context);
    }

    public ShortDramaProgressBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ShortDramaProgressBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public final void init(Context context) {
        themeColor = ThemeColorHelper.getThemeColor(context);
        if (themeColor == 0) {
            themeColor = ThemeFallback.getFallbackColor(context);
        }
        
        thumbPaint.setColor(Color.WHITE);
        thumbPaint.setStyle(Paint.Style.FILL);
    }

    public final float dpToPx(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    /**
     * Values of zero or less are ignored, so max never becomes zero. Progress values already
     * stored are not clamped again to a smaller max.
     */
    public void setMax(int max) {
        if (max > 0) {
            this.max = max;
            invalidate();
        }
    }

    public int getMax() {
        return max;
    }

    public void setProgress(int progress) {
        if (dragging) return;
        // Clamped into 0..max, so 1200 with max 1000 stores 1000; calls made during a drag are
        // dropped.
        int clamped = Math.max(0, Math.min(max, progress));
        if (this.progress != clamped) {
            this.progress = clamped;
            invalidate();
        }
    }

    public int getProgress() {
        return progress;
    }

    public void setSecondaryProgress(int secondaryProgress) {
        // Unlike setProgress, this is applied even during a drag.
        int clamped = Math.max(0, Math.min(max, secondaryProgress));
        if (this.secondaryProgress != clamped) {
            this.secondaryProgress = clamped;
            invalidate();
        }
    }

    public int getSecondaryProgress() {
        return secondaryProgress;
    }

    public void setState(int state) {
        if (this.state != state) {
            this.state = state;
            invalidate();
        }
    }

    public int getState() {
        return state;
    }

    public void setThemeColor(int color) {
        this.themeColor = color;
        invalidate();
    }

    public boolean isDragging() {
        return dragging;
    }

    public void setLandscapeMode(boolean isLandscape) {
        if (this.landscape != isLandscape) {
            this.landscape = isLandscape;
            invalidate();
        }
    }

    public boolean isLandscape() {
        return landscape;
    }

    /**
     * Not cached: while themeColor is zero, a later nonzero result from ThemeColorHelper is used.
     */
    public int getThemeColor() {
        if (themeColor != 0) {
            return themeColor;
        }
        
        int color = ThemeColorHelper.getThemeColor(getContext());
        if (color != 0) {
            return color;
        }
        
        return ThemeFallback.getFallbackColor(getContext());
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) return;

        float cy = h / 2f;

        // While dragging the bar is always drawn in its expanded form
        int currentState = dragging ? STATE_PLAYING : state;

        int accent = getThemeColor();

        // Heights in dp are 8 for landscape playing and 3.5 otherwise; in portrait, 7 playing, 3.5
        // paused and 2 idle. Landscape has no separate idle look.
        float barHeight;
        int baseColor;
        if (landscape) {
            if (currentState == STATE_PLAYING) {
                barHeight = dpToPx(8f);
                baseColor = 0x55000000;
            } else {
                barHeight = dpToPx(3.5f);
                baseColor = 0x40FFFFFF;
            }
        } else {
            if (currentState == STATE_PLAYING) {
                barHeight = dpToPx(7f);
                baseColor = 0x4DFFFFFF;
            } else if (currentState == STATE_PAUSED) {
                barHeight = dpToPx(3.5f);
                baseColor = 0x40FFFFFF;
            } else {
                barHeight = dpToPx(2f);
                baseColor = 0x33FFFFFF;
            }
        }

        // Only the expanded landscape bar is inset, by 24 dp capped at a quarter of the width. At
        // density 2 with w = 1000 px, the inset is min(48, 250) = 48 px and the bar runs from 48
        // to 952.
        float horizontalPadding = (landscape && currentState == STATE_PLAYING) ? Math.min(dpToPx(24f), w / 4f) : 0f;
        float startX = horizontalPadding;
        float endX = w - horizontalPadding;
        float barWidth = endX - startX;

        // Progress 250 of max 1000 on a 904 px bar gives a played width of 226 px.
        float playedFraction = max > 0 ? (float) progress / max : 0f;
        float playedWidth = barWidth * playedFraction;

        trackPaint.setColor(baseColor);
        rect.set(startX, cy - barHeight / 2f, endX, cy + barHeight / 2f);
        // Layers are drawn as track, buffer, played and thumb, so each covers the one before; a
        // corner radius of half the height gives round ends.
        canvas.drawRoundRect(rect, barHeight / 2f, barHeight / 2f, trackPaint);

        float secondaryFraction = max > 0 ? (float) secondaryProgress / max : 0f;
        float secondaryWidth = barWidth * secondaryFraction;

        if (secondaryWidth > 0) {
            int bufferColor = 0x55FFFFFF;
            secondaryPaint.setColor(bufferColor);
            rect.set(startX, cy - barHeight / 2f, startX + secondaryWidth, cy + barHeight / 2f);
            canvas.drawRoundRect(rect, barHeight / 2f, barHeight / 2f, secondaryPaint);
        }

        if (playedWidth > 0) {
            progressPaint.setColor(accent);
            rect.set(startX, cy - barHeight / 2f, startX + playedWidth, cy + barHeight / 2f);
            canvas.drawRoundRect(rect, barHeight / 2f, barHeight / 2f, progressPaint);
        }

        // Each branch below pulls the thumb center in by its half-width or radius, so the thumb
        // never hangs past the track ends. At progress 0 it sits at startX plus that amount.
        float thumbX = startX + playedWidth;

        thumbX = Math.max(startX, Math.min(endX, thumbX));

        // Thumb shapes: expanded gets a 3.5 by 16 dp pill, landscape paused or idle a dot of 3.5
        // dp radius, portrait paused a 3.5 by 11 dp pill, and portrait idle a dot of 2.5 dp
        // radius.
        if (currentState == STATE_PLAYING) {
            float thumbWidth = dpToPx(3.5f);
            float thumbHeight = dpToPx(16f);
            float halfWidth = thumbWidth / 2f;

            float minX = startX + halfWidth;
            float maxX = endX - halfWidth;
            thumbX = Math.max(minX, Math.min(maxX, thumbX));

            rect.set(thumbX - halfWidth, cy - thumbHeight / 2f, thumbX + halfWidth, cy + thumbHeight / 2f);
            canvas.drawRoundRect(rect, halfWidth, halfWidth, thumbPaint);
        } else if (landscape) {
            float thumbRadius = dpToPx(3.5f);
            float minX = startX + thumbRadius;
            float maxX = endX - thumbRadius;
            thumbX = Math.max(minX, Math.min(maxX, thumbX));

            canvas.drawCircle(thumbX, cy, thumbRadius, thumbPaint);
        } else if (currentState == STATE_PAUSED) {
            float thumbWidth = dpToPx(3.5f);
            float thumbHeight = dpToPx(11f);
            float halfWidth = thumbWidth / 2f;
            float minX = startX + halfWidth;
            float maxX = endX - halfWidth;
            thumbX = Math.max(minX, Math.min(maxX, thumbX));
            rect.set(thumbX - halfWidth, cy - thumbHeight / 2f, thumbX + halfWidth, cy + thumbHeight / 2f);
            canvas.drawRoundRect(rect, halfWidth, halfWidth, thumbPaint);
        } else {
            float thumbRadius = dpToPx(2.5f);
            float minX = startX + thumbRadius;
            float maxX = endX - thumbRadius;
            thumbX = Math.max(minX, Math.min(maxX, thumbX));
            canvas.drawCircle(thumbX, cy, thumbRadius, thumbPaint);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Asks for 26 dp of height, more than any thumb needs, so there is room to touch; width
        // takes whatever the parent gives.
        int desiredHeight = (int) dpToPx(26f);
        int height = resolveSize(desiredHeight, heightMeasureSpec);
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    // Stops a scrolling parent from taking over the gesture; this is undone on UP
                    // or CANCEL.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                dragging = true;
                if (seekListener != null) {
                    seekListener.onStartTrackingTouch(this);
                }
                // The progress jumps to the touched point at once, then follows each move.
                updateProgressFromX(event.getX(), true);
                invalidate();
                return true;

            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    updateProgressFromX(event.getX(), true);
                    invalidate();
                    return true;
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    // On CANCEL as well, the last x is applied as the final position. dragging is
                    // cleared before onStopTrackingTouch, so the listener can call setProgress and
                    // have it applied.
                    updateProgressFromX(event.getX(), true);
                    dragging = false;
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(false);
                    }
                    if (seekListener != null) {
                        seekListener.onStopTrackingTouch(this);
                    }
                    invalidate();
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    public final void updateProgressFromX(float x, boolean fromUser) {
        int w = getWidth();
        if (w <= 0) return;

        // The inset applies only in landscape during a drag, which matches onDraw because dragging
        // forces the expanded form. With w = 1000 and a 48 px inset, x = 500 gives (500 - 48) /
        // 904 = 0.5, so progress is 500 of 1000.
        float leftPadding = landscape && dragging ? Math.min(dpToPx(24f), w / 4f) : 0f;

        float fraction = Math.max(0f, Math.min(1f, (x - leftPadding) / (w - leftPadding * 2f)));
        int newProgress = Math.round(fraction * max);
        // Written straight to the field without invalidate; the touch handler redraws after this,
        // and the listener receives the same value.
        this.progress = newProgress;
        if (seekListener != null) {
            seekListener.onProgressChanged(this, newProgress, fromUser);
        }
    }

    public void setOnSeekBarChangeListener(OnSeekListener listener) {
        this.seekListener = listener;
    }
}
