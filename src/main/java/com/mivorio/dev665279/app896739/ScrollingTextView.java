package com.mivorio.dev665279.app896739;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView for scrolling text.
 * Automatically assumes focus so that it will scroll.
 */
public class ScrollingTextView extends TextView {
    
    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }  

    public ScrollingTextView(Context context) {
        super(context);
    }
    
    @Override
    public boolean isFocused() {
        // TextView scrolls marquee text only while focused, so this keeps it scrolling without
        // real focus.
        return true;  // we always assume we have focus
    }
    
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // only have super call this if focused is true
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // only have super call this if hasWindowFocus is true
        if (hasWindowFocus) {
            super.onWindowFocusChanged(hasWindowFocus);
        }
    }
}
