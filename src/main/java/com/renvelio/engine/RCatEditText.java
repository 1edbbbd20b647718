/*
 * Text field that hands focus back to the game's GL surface view when the back key is pressed,
 * after normal key handling.
 */
package com.renvelio.engine;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class RCatEditText extends EditText {
	
	private RCatGLSurfaceView mView;

	public RCatEditText(Context context) {

		super(context);

	}

	public RCatEditText(Context context, AttributeSet attrs) {

		super(context, attrs);

	}
	
	
	public RCatEditText(Context context, AttributeSet attrs, int defStyle) {

		super(context, attrs, defStyle);

	}
	
	/**
	 * Must be set before a back key press reaches onKeyDown, since mView is dereferenced there
	 * without a check.
	 */
	public void setMainView(RCatGLSurfaceView view)
	{
		mView = view;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		super.onKeyDown(keyCode, event);
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			mView.requestFocus();
		}
		
		// Reports every key as handled, whatever the default handling returned.
		return true;
	}

}
