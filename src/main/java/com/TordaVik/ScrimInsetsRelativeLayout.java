/*
 * Paints a drawable over the edge strips that system window insets cover, on top of the
 * RelativeLayout's children. The drawable comes from the ScrimInsetsFrameLayout styleable set at
 * construction. fitSystemWindows keeps a copy of the insets and schedules a redraw, and draw then
 * paints the top, bottom, left and right strips. The drawable's callback is tied to window
 * attachment.
 */
package com.TordaVik;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that listens to fitSystemWindows and draws a scrim drawable
 * over the supplied window insets.
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {
    private Drawable scrimDrawable;
    private Rect insets;
    private Rect scrimRect = new Rect();
    private ScrimInsetsRelativeLayout.InsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray a = context.obtainStyledAttributes(
                attrs,
                ResourceIds.StyleableIds.ScrimInsetsFrameLayout,
                defStyle, 0
        );
        if (a == null) {
            return; // shouldn't happen, but let's check for paranoia's sake
        }
        // Index 0 of the styleable array is the scrim drawable. It may be null, and then draw
        // paints nothing.
        scrimDrawable = a.getDrawable(0);
        a.recycle();
        // Drawing stays off until fitSystemWindows supplies insets and finds a drawable.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            final int saved = canvas.save();
            // Translating by the scroll offset keeps the strips on the view's edges while its
            // content scrolls.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimRect.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimRect);
            scrimDrawable.draw(canvas);


            // Bottom
            scrimRect.set(0, height - insets.bottom, width, height);
            // Example: width 1440, height 2560, inset top 84 and bottom 168 give a bottom strip
            // from 0,2392 to 1440,2560. The side strips run only from 84 to 2392, so the corners
            // are not painted twice, and zero left or right insets give empty strips.
            scrimDrawable.setBounds(scrimRect);
            scrimDrawable.draw(canvas);

            // Left
            scrimRect.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(scrimRect);
            scrimDrawable.draw(canvas);

            // Right
            scrimRect.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimRect);
            scrimDrawable.draw(canvas);

            // Restoring the saved count undoes the translation before anything else is drawn.
            canvas.restoreToCount(saved);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // The insets are copied, so later changes to the caller's Rect do not move the scrim.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true reports the insets as consumed by this view.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // The callback lets the drawable invalidate this view. It is cleared on detach so the
            // drawable holds no reference to a detached view.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    /**
     * Stores the callback for inset changes.
     */
    public void setOnInsetsCallback(ScrimInsetsRelativeLayout.InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public static interface InsetsCallback {
    }
}
