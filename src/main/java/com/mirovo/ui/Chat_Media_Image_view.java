package com.mirovo.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * ImageView sized from the window, not its content: width is 75% of the shorter screen side,
 * height 10/24 of that width.
 */
public class Chat_Media_Image_view  extends ImageView{

	/**
	 * Constructor to create a Chat_Media_Image_view
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public Chat_Media_Image_view(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
	}

	/**
	 * Constructor to create a Chat_Media_Image_view
	 * @param context
	 * @param attrs
	 */
	public Chat_Media_Image_view(Context context, AttributeSet attrs) {
			super(context, attrs);
	}

	/**
	 * Constructor to create a Chat_Media_Image_view
	 * @param context
	 */
	public Chat_Media_Image_view(Context context) {
			super(context);
	}
	
	private int aspectHeight;
	private int aspectWidth;

	static int getAspectWidth(Chat_Media_Image_view view) {
		return view.aspectWidth;
	}

	// sets the value and returns it
	static int setAspectWidth(Chat_Media_Image_view view, int value) {
		view.aspectWidth = value;
		return value;
	}

	static int getAspectHeight(Chat_Media_Image_view view) {
		return view.aspectHeight;
	}

	// sets the value and returns it
	static int setAspectHeight(Chat_Media_Image_view view, int value) {
		view.aspectHeight = value;
		return value;
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		// getContext() must be an Activity; the decor view's size stands for the window size.
		final View root = ((Activity) getContext()).getWindow().getDecorView();        

		// The shorter side keeps the size the same in portrait and landscape.
		final int screenWidth = Math.min(root.getWidth(), root.getHeight());
		final int w = screenWidth * 75 / 100;
		int h;
		// For example, a 1080 px shorter side gives w = 810 and h = 8100 / 24 = 337 after integer
		// division.
		h = w * 10 / 24;
		setMeasuredDimension(w, h);
	}
}
