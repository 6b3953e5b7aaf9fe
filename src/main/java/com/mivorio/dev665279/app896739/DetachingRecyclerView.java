/*
 * A RecyclerView that empties its adapter every time it is detached from the window, so a detached
 * view keeps no adapter or item views attached to it.
 */
package com.mivorio.dev665279.app896739;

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
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true tells swapAdapter to remove and recycle the current item views while the
        // adapter becomes null.
        swapAdapter(null, true);
    }
}
