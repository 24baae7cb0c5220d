/*
 * One service's id, modification stamp and triggers, as Gson maps them from the JSON.
 */
package com.selrodor.live.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

public class CUEService {

	@SerializedName("id")
	private int id;

	@SerializedName("modifiedDate")
	@Nullable
	private String modifiedDate;

	@SerializedName("triggers")
	@Nullable
	private CUETrigger[] triggers;

	public int getId() {
		return id;
	}

	@Nullable
	public String getModifiedDate() {
		return modifiedDate;
	}

	@NonNull
	public CUETrigger[] getTriggers() {
		// Never returns null: a missing list gives a new empty array, so callers can loop over the
		// result without a check.
		return triggers != null ? triggers : new CUETrigger[0];
	}
}
