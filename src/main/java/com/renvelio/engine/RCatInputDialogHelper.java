/*
 * Opens the soft keyboard with the given initial text and waits for one editor action. The entered
 * text then goes to native code through nativeOnEnteredText, and the listener removes itself so
 * later editor actions do not send it again.
 */
package com.renvelio.engine;

import android.view.KeyEvent;
import android.widget.TextView;

public class RCatInputDialogHelper {
	private static final String TAG = "RCatInputDialogHelper";

	static void showInputDialog(String dialogTitle, String buttonTitle,
			String inputText, int maxLength) {
		RCatGLSurfaceView.openIMEKeyboard(inputText);
		RCatGLSurfaceView.addInputDialogListener(new RCatGLSurfaceView.InputDialogListener() {
			@Override
			void onEditorAction(TextView v, int actionId, KeyEvent event) {
				nativeOnEnteredText(v.getText().toString());
				RCatGLSurfaceView.removeInputDialogListener(this);
			}
		});
	}

	// Call from Java
	private static native void nativeOnEnteredText(String text);
}
