/*
 * Subclasses supply the positive action; neutral and negative clicks do nothing unless they are
 * overridden.
 */
package com.renvelio.engine;

/**
 * Text and buttons of a message box shown by RCatGameActivity.showMessageBox. The neutral and
 * negative buttons are shown only when their titles are set.
 */
public abstract class RCatAlertDialogHandler {
	public String title;
	public String body;
	public String positiveButtonTitle;
	/**
	 * Empty by default, so this button stays hidden until a title is assigned.
	 */
	public String neutralButtonTitle = "";
	public String negativeButtonTitle = "";

	public abstract void onClickPositiveButton();

	public void onClickNeutralButton() {
	}

	public void onClickNegativeButton() {
	}
}
