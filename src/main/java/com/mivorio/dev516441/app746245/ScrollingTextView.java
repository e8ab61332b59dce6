/*
 * A TextView that always reports itself focused and passes on only gains of view or window focus,
 * so TextView behaviour tied to focus, such as marquee scrolling, keeps running.
 */
package com.mivorio.dev516441.app746245;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
    public ScrollingTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    public ScrollingTextView(Context context)
    {
        super(context);
    }

    @Override
    public boolean isFocused()
    {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction,
                                  Rect previouslyFocusedRect)
    {
        // A loss of focus is dropped, so TextView never reacts to losing it.
        if (focused)
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public void onWindowFocusChanged(boolean focused)
    {
        // Window focus is treated the same way: only gains reach TextView.
        if (focused)
            super.onWindowFocusChanged(focused);
    }
}
