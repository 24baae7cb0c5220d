package com.selrodor.live.model.upn;

import androidx.annotation.NonNull;

import com.selrodor.live.model.CUEService;
import com.selrodor.live.model.CUETriggerable;
import com.google.gson.annotations.SerializedName;

/**
 * The CUEUpnContainer class holds a service object with its trigger symbols
 * and the nested upn object.
 *
 * @see CUEService
 * @see CUEUpn
 */

public class CUEUpnContainer implements CUETriggerable {

	@SerializedName("service")
	@NonNull
	private CUEService mService;

	@SerializedName("upnJson")
	@NonNull
	private CUEUpn mUpn;

	@Override
	public long getLength() {
		// A upn has no finite length, so the largest long value stands for unbounded.
		return Long.MAX_VALUE;
	}

	@Override
	@NonNull
	public CUEService getService() {
		return mService;
	}

	@Override
	public int getType() {
		// Type code 1 marks a upn container among triggerables.
		return 1;
	}

	@NonNull
	public CUEUpn getUpn() {
		return mUpn;
	}
}
