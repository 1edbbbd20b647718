package com.renvelio.games.skipark;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
	public static final class attr {
	}

	public static final class drawable {
		public static final int icon = 0x7f020000;
		public static final int logo = 2130837505;
	}

	public static final class string {
		public static final int app_name = 2130903040;
	}
}
