/*
 * A mutable title and message pair holding a dialog's text.
 */
package com.renvelio.engine;

public class DialogMessage {
	public String title;
	public String message;

	public DialogMessage(String title, String message) {
		this.title = title;
		this.message = message;
	}
}
