/*
 * Checks what the player sees and types: the frame layout and its logo across the activity
 * lifecycle, message boxes with one to three buttons, and the text field for entered text. Views
 * are found by position in the first child of the content view, so changing the child order breaks
 * these tests.
 */
package com.renvelio.engine;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class GameScreenTest extends GameTestBase {

	private ViewGroup frame() {
		return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void screenShowsTheLogoOnWhiteUntilASecondAfterResume() throws Exception {
		launch();
		// Children are, in order, the edit field, the GL view with id 100, and the logo image.
		assertTrue(frame().getChildAt(0) instanceof RCatEditText);
		assertSame(frame().getChildAt(1), activity.findViewById(100));
		ImageView logo = (ImageView) frame().getChildAt(2);
		assertEquals(Color.WHITE, ((ColorDrawable) logo.getBackground()).getColor());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
		assertEquals(AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());
		assertEquals(View.VISIBLE, logo.getVisibility());
		// Advancing the looper clock by 1000 ms lets the delayed hide run; pausing later shows the
		// logo again at once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(View.INVISIBLE, logo.getVisibility());
		waitForEngine("RCatGLSurfaceView.nativeOnStart()");

		controller.pause();
		assertEquals(View.VISIBLE, logo.getVisibility());
		controller.stop();
		waitForEngine("RCatGLSurfaceView.nativeOnStop()");
		// The renderer is called directly with a null GL10, which it never touches, and the size
		// reaches nativeResize unchanged.
		new RCatRenderer().onSurfaceChanged(null, 800, 480);
		assertTrue(engine().contains("engine: RCatRenderer.nativeResize(800, 480)"));
	}

	/**
	 * The box is shown through the main looper, so the looper runs before the newest dialog is
	 * taken.
	 */
	private AlertDialog show(RCatAlertDialogHandler handler) {
		RCatGameActivity.showMessageBox(handler);
		idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void messageBoxesReachTheirHandlers() {
		launch();
		RCatGameActivity.showMessageBox("Title", "Text");
		idle();
		AlertDialog ok = (AlertDialog) ShadowDialog.getLatestDialog();
		// A box with only title and text gets a single localized OK button, whose text here is the
		// raw key, and a hidden negative button.
		assertEquals("str_interface_ok", ok.getButton(BUTTON_POSITIVE).getText().toString());
		assertEquals(View.GONE, ok.getButton(BUTTON_NEGATIVE).getVisibility());

		final StringBuilder clicks = new StringBuilder();
		RCatAlertDialogHandler handler = new RCatAlertDialogHandler() {
			public void onClickPositiveButton() {
				clicks.append("rate ");
			}

			public void onClickNeutralButton() {
				clicks.append("later ");
			}

			public void onClickNegativeButton() {
				clicks.append("no");
			}
		};
		handler.title = "Rate";
		handler.body = "Like it?";
		handler.positiveButtonTitle = "Rate";
		handler.negativeButtonTitle = "No";
		AlertDialog two = show(handler);
		// Without a neutral title the neutral button is hidden. Setting one later shows it in the
		// next dialog from the same handler.
		assertEquals(View.GONE, two.getButton(BUTTON_NEUTRAL).getVisibility());
		two.getButton(BUTTON_POSITIVE).performClick();
		handler.neutralButtonTitle = "Later";
		show(handler).getButton(BUTTON_NEUTRAL).performClick();
		show(handler).getButton(BUTTON_NEGATIVE).performClick();
		// The looper runs once more before the three clicks are compared, in click order.
		idle();
		assertEquals("rate later no", clicks.toString());
	}

	@Test
	public void enteredTextReachesTheEngineOnce() {
		launch();
		InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		RCatInputDialogHelper.showInputDialog("Name", "OK", "Skier", 12);
		idle();
		RCatEditText field = (RCatEditText) frame().getChildAt(0);
		assertEquals("Skier", field.getText().toString());
		assertTrue(field.hasFocus());
		assertTrue(shadowOf(keyboard).isSoftInputVisible());

		field.setText("Ace");
		// Done sends the text to the engine, hides the keyboard and hands focus back to the view
		// with id 100.
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertTrue(engine().contains("engine: RCatInputDialogHelper.nativeOnEnteredText(Ace)"));
		assertFalse(shadowOf(keyboard).isSoftInputVisible());
		assertTrue(activity.findViewById(100).hasFocus());

		clearEngine();
		// A second Done without a new dialog must not send the text again.
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertFalse(engine().contains("nativeOnEnteredText"));
	}
}
