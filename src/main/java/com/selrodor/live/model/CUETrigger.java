package com.selrodor.live.model;

import com.google.gson.annotations.SerializedName;

/**
 * A trigger symbol of a service, with the time into the service at which it is sent.
 */
public class CUETrigger {

	@SerializedName("symbol")
	private String symbol;

	/**
	 * Milliseconds from the start of the service to this trigger.
	 */
	@SerializedName("offset")
	private long offset;

	public String getSymbol() {
		return symbol;
	}

	public long getOffset() {
		return offset;
	}
}
