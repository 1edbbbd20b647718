/*
 * Construction stores the view as the static instance, so openIMEKeyboard and runToGLThread act on
 * the newest view and need one to exist. onStart and onStop move onto the GL thread through
 * queueEvent before calling native code, while the keyboard is driven on the main thread. An
 * editor action goes to every listener, then hides the keyboard and gives focus back to this view.
 */
package com.renvelio.engine;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The game's GL view. It owns the text field that takes the soft keyboard's input and hands the
 * field's editor actions to the registered input dialog listeners.
 */
public class RCatGLSurfaceView extends GLSurfaceView {
	private static final String TAG = "RCatGLSurfaceView";

	private static RCatGLSurfaceView instance;
	// Copied on write, so a listener may remove itself while being called.
	private static CopyOnWriteArrayList<InputDialogListener> inputDialogListeners = new CopyOnWriteArrayList<InputDialogListener>();

	private RCatEditText mTextField;

	public static abstract class InputDialogListener {
		abstract void onEditorAction(TextView v, int actionId, KeyEvent event);
	}

	public RCatGLSurfaceView(Context context) {
		super(context);
		instance = this;
		// Focusable in touch mode, so requestFocus after an editor action can take focus back from
		// the text field.
		setFocusableInTouchMode(true);
	}

	public void setRCatRenderer(RCatRenderer renderer) {
		// The EGL context is kept across pauses only where RCatGameActivity reports the device can
		// do it.
		setPreserveEGLContextOnPause(RCatGameActivity.canPreserveEGLContextOnPause());
		setRenderer(renderer);
	}

	public void setTextField(RCatEditText textField) {
		mTextField = textField;
		mTextField.setMainView(this);
		mTextField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				for (InputDialogListener listener : inputDialogListeners)
					listener.onEditorAction(v, actionId, event);
				getInputMethodManager().hideSoftInputFromWindow(mTextField.getWindowToken(), 0);
				requestFocus();
				// Returning true marks the action handled, so the text field skips its default
				// handling.
				return true;
			}
		});
	}

	private InputMethodManager getInputMethodManager() {
		return (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	public void onStart() {
		// queueEvent runs the native hook on the renderer thread rather than on the caller's.
		queueEvent(new Runnable() {
			public void run() {
				nativeOnStart();
			}
		});
	}

	public void onStop() {
		queueEvent(new Runnable() {
			public void run() {
				nativeOnStop();
			}
		});
	}

	public static void openIMEKeyboard(final String text) {
		// Views and the input method must be touched on the main thread, and the caller may be on
		// another thread, such as the GL thread.
		RCatGameActivity.runToMainThread(new Runnable() {
			public void run() {
				instance.mTextField.setText(text);
				instance.mTextField.requestFocus();
				instance.getInputMethodManager().showSoftInput(instance.mTextField, 0);
			}
		});
	}

	public static void addInputDialogListener(InputDialogListener listener) {
		inputDialogListeners.add(listener);
	}

	public static void removeInputDialogListener(InputDialogListener listener) {
		inputDialogListeners.remove(listener);
	}

	public static void runToGLThread(Runnable runnable) {
		instance.queueEvent(runnable);
	}

	private static native void nativeOnStart();
	private static native void nativeOnStop();
}
