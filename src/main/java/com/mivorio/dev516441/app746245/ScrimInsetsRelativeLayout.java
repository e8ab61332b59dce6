/*
 * Paints a scrim drawable over the system-window insets handed to fitSystemWindows, which copies
 * them into lastInsets, turns drawing on and asks for a redraw. draw then lays the drawable over
 * the children in up to four edge strips. Until insets arrive, or when the styled attributes yield
 * no drawable, the view stays flagged not to draw.
 */
package com.mivorio.dev516441.app746245;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A Layout that draws something in the insets passed to {@link #fitSystemWindows(android.graphics.Rect)} (i.e. the area above the status bar, below the navigation bar, on the
 * sides if system bars are on the left or right for landscape etc.)
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {


    private Drawable scrimDrawable;
    /**
     * One Rect is reused for all four strips, so draw allocates nothing per frame.
     */
    private Rect insetsBounds;
    /**
     * Null until the first fitSystemWindows call; while it is null, draw paints no strips.
     */
    private Rect lastInsets;

    private OnInsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        insetsBounds = new Rect();

        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        insetsBounds = new Rect();
        initAttributes(context, attrs, defStyle);
    }



    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        // This reads the styleable named for the frame layout, taking index 0 as the scrim
        // drawable, and recycles the TypedArray after that single read.
        TypedArray sa = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (sa == null){
            return;
        }

        scrimDrawable = sa.getDrawable(0);

        sa.recycle();

        // Drawing starts off; fitSystemWindows enables it only once insets exist and a drawable
        // was found.
        setWillNotDraw(true);

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (scrimDrawable != null) {
            // Registering this view as the drawable's callback lets the drawable's own
            // invalidations redraw it; detaching clears the callback again.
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

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();

        if (lastInsets != null && scrimDrawable != null) {
            // Example: a 1080 by 1920 view with top 63, bottom 126 and side insets 0 gets a top
            // strip over rows 0 to 63 and a bottom strip over rows 1794 to 1920. Its side strips
            // have zero width and cover only rows 63 to 1794, so the corners are painted once.
            int sc = canvas.save();
            // Shifting by the scroll offset pins the strips to the visible edges however far the
            // content has scrolled.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            insetsBounds.set(0, 0, width, lastInsets.top);
            scrimDrawable.setBounds(insetsBounds);
            scrimDrawable.draw(canvas);

            // Bottom
            insetsBounds.set(0, height-lastInsets.bottom, width, height);
            scrimDrawable.setBounds(insetsBounds);
            scrimDrawable.draw(canvas);

            // Left
            insetsBounds.set(0, lastInsets.top, lastInsets.left, height-lastInsets.bottom);
            scrimDrawable.setBounds(insetsBounds);
            scrimDrawable.draw(canvas);

            // Right
            insetsBounds.set(width - lastInsets.right, lastInsets.top, width, height-lastInsets.bottom);
            scrimDrawable.setBounds(insetsBounds);
            scrimDrawable.draw(canvas);


            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // The insets are copied, so later changes to the caller's Rect do not alter what draw
        // uses.
        lastInsets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        ViewCompat.postInvalidateOnAnimation(this);

        // Returning true tells the framework these insets are consumed here.
        return true;
    }


    public void setOnInsetsCallback(OnInsetsCallback callback) {
        this.insetsCallback = callback;
    }

    public static interface OnInsetsCallback {
    }

}
