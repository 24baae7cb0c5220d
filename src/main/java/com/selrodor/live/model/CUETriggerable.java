package com.selrodor.live.model;

/**
 * A service of the event data that triggers can start: light show, selfie cam, trivia, live
 * controller or upn.
 */
public interface CUETriggerable {

	/**
	 * Milliseconds the service runs after its trigger.
	 */
	long getLength();

	CUEService getService();

	/**
	 * 1 upn, 2 light show, 3 selfie cam, 4 trivia, 5 live controller.
	 */
	int getType();
}
