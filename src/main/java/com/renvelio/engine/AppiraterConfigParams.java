/*
 * Immutable thresholds read by RCatAppirater: the two day counts may be fractional days, and a
 * prompt needs enough uses or enough significant events, not both.
 */
package com.renvelio.engine;

/**
 * When RCatAppirater prompts for a rating.
 */
public class AppiraterConfigParams {
	public final double daysBeforeReminding;
	public final double daysUntilPromt;
	public final int significantEventsUntilPromt;
	public final int usesUntilPromt;

	public AppiraterConfigParams(double daysBeforeReminding, double daysUntilPromt, int significantEventsUntilPromt, int usesUntilPromt) {
		this.daysBeforeReminding = daysBeforeReminding;
		this.daysUntilPromt = daysUntilPromt;
		this.significantEventsUntilPromt = significantEventsUntilPromt;
		this.usesUntilPromt = usesUntilPromt;
	}
}
