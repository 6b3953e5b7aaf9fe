/*
 * Paints the insetForeground drawable over the strips of the view that lie under system-window
 * insets, drawn after the children so it covers them. initAttributes reads the drawable and turns
 * drawing off; fitSystemWindows keeps a copy of the insets, turns drawing on only if a drawable
 * exists, and asks for a redraw; draw then paints the top, bottom, left and right strips.
 * fitSystemWindows does not call the superclass, so no padding is applied for the insets. The
 * attach and detach hooks register this view as the drawable's callback while it is in a window.
 */
package com.mivorio.dev665279.app896739;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {

	private Drawable scrimDrawable;
	private Rect insets;
	/**
	 * Reused on every draw, so no Rect is allocated while drawing.
	 */
	private Rect tempRect = new Rect();
	private InsetsCallback insetsCallback;
	
	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs, 0);
	}
	
	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(context, attrs, defStyle);
	}

	private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
		// Reads the ScrimInsetsFrameLayout styleable, so this layout takes the same
		// insetForeground attribute.
		final TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
		if (a == null) {
			return;
		}
		scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
		a.recycle();
		// Drawing stays off until fitSystemWindows supplies insets.
		setWillNotDraw(true);
	}
	
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		int width = getWidth();
		int height = getHeight();
		if (insets != null && scrimDrawable != null) {
			int saveCount = canvas.save();
			// Shifting by the scroll offset keeps the strips over the visible area when the
			// content is scrolled.
			canvas.translate(getScrollX(), getScrollY());

			tempRect.set(0, 0, width, insets.top);
			scrimDrawable.setBounds(tempRect);
			scrimDrawable.draw(canvas);
			
			tempRect.set(0, height - insets.bottom, width, height);
			scrimDrawable.setBounds(tempRect);
			scrimDrawable.draw(canvas);
			
			// The side strips run only between the top and bottom strips, so the corners are not
			// painted twice. Example: a 100 by 200 view with top 24, bottom 48 and no side insets
			// gets strips 0–24 and 152–200, and empty side strips.
			tempRect.set(0, insets.top, insets.left, height - insets.bottom);
			scrimDrawable.setBounds(tempRect);
			scrimDrawable.draw(canvas);
			
			tempRect.set(width - insets.right, insets.top, width, height - insets.bottom);
			scrimDrawable.setBounds(tempRect);
			scrimDrawable.draw(canvas);
			
			canvas.restoreToCount(saveCount);
		}
	}
	
	@Override
	protected boolean fitSystemWindows(Rect insets) {
		this.insets = new Rect(insets);
		setWillNotDraw(scrimDrawable == null);
		ViewCompat.postInvalidateOnAnimation(this);
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (scrimDrawable != null) {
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

	public void setOnInsetsCallback(InsetsCallback insetsCallback) {
		this.insetsCallback = insetsCallback;
	}
	
	public interface InsetsCallback {
		
	}
}
