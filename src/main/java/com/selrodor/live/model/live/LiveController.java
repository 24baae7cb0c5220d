/*
 * Holds a live-manager service entry that Gson fills: a service plus its list of live triggers,
 * reported with a fixed type code.
 */
package com.selrodor.live.model.live;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selrodor.live.model.CUEService;
import com.selrodor.live.model.CUETriggerable;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The LiveController class holds a service and the list of its live manager triggers.
 */

public class LiveController implements CUETriggerable {

	@SerializedName("service")
	private CUEService service;

	@SerializedName("liveManagerTriggers")
	@NonNull
	private List<CUELiveTrigger> triggers;

	@Override
	public long getLength() {
		// Reports the largest long as its length, so the entry has no finite end.
		return Long.MAX_VALUE;
	}

	@Override
	public CUEService getService() {
		return service;
	}

	@Nullable
	public List<CUELiveTrigger> getTriggers() {
		return triggers;
	}

	@Override
	public int getType() {
		return 5;
	}
}
