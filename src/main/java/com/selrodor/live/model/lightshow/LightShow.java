/*
 * Holds a light-show service entry that Gson fills from the JSON keys in the annotations: alert
 * texts, an optional winner message and an optional list of Flash steps. Through CUETriggerable it
 * reports a total length and a fixed type code.
 */
package com.selrodor.live.model.lightshow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selrodor.live.model.CUEService;
import com.selrodor.live.model.CUETriggerable;
import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

public class LightShow implements CUETriggerable {

	@SerializedName("service")
	private CUEService service;

	@SerializedName("alertBody")
	private String alertBody;

	@SerializedName("alertButtonTitle")
	private String alertButtonTitle;

	@SerializedName("alertTitle")
	private String alertTitle;

	@SerializedName("winnerMessage")
	@Nullable
	private String winnerMessage;

	@SerializedName("lightShowJson")
	@Nullable
	private List<Flash> sequence;

	@Override
	public long getLength() {
		// With no sequence in the JSON, the length is 0.
		if (sequence == null) return 0;

		long length = 0;

		for (Flash flash : sequence) {
			// The length is the latest end time of any flash, not the sum of the flashes: start 0
			// with duration 500 and start 200 with duration 100 give 500.
			long flashLength = flash.getStartTime() + flash.getDuration();
			if (flashLength > length)
				length = flashLength;
		}

		return length;
	}

	@NonNull
	public List<Flash> getSequence() {
		// Returns a read-only view, or an empty list when the key was missing, so callers never
		// get null.
		return sequence != null ? Collections.unmodifiableList(sequence) : Collections.emptyList();
	}

	public String getAlertBody() {
		return alertBody;
	}

	public String getAlertButtonTitle() {
		return alertButtonTitle;
	}

	public String getAlertTitle() {
		return alertTitle;
	}

	@Override
	public CUEService getService() {
		return service;
	}

	@Override
	public int getType() {
		// Type code 2 is the light-show case in DemoRepository.
		return 2;
	}

	@Nullable
	public String getWinnerMessage() {
		return winnerMessage;
	}
}
