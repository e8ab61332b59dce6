/*
 * RecyclerView that drops its adapter when it leaves the window, so after it is reattached it
 * shows nothing until an adapter is set again.
 */
package com.mivorio.dev516441.app746245;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the existing child views rather than keeping them for
        // a null adapter.
        swapAdapter(null, true);
    }
}
