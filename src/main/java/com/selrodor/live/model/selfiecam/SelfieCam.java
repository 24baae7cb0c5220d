/*
 * Holds selfie cam settings that Gson fills from JSON: texts, an image URL, optional forwarding
 * fields and an optional filter list. Delay and duration arrive as float seconds. Their getters
 * turn them into milliseconds, and getLength adds the two, so every length this class reports is
 * in milliseconds.
 */
package com.selrodor.live.model.selfiecam;

import androidx.annotation.Nullable;

import com.selrodor.live.model.CUEService;
import com.selrodor.live.model.CUETriggerable;
import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

/**
 * The SelfieCam class holds the settings of a selfie cam service.
 */

public class SelfieCam implements CUETriggerable {

	@SerializedName("service")
	private CUEService service;

	@SerializedName("bottomImageURL")
	private String mBottomImageUrl;

	@SerializedName("delay")
	private float mDelay;

	@SerializedName("duration")
	private float mDuration;

	@SerializedName("hasNoFilterOption")
	private boolean mHasNoFilterOption;

	@SerializedName("shareText")
	private String mShareText;

	@SerializedName("titleText")
	private String mTitleText;

	@SerializedName("forwardingBody")
	@Nullable
	private String mForwardingBody;

	@SerializedName("forwardingTitle")
	@Nullable
	private String mForwardingTitle;

	@SerializedName("forwardingURL")
	@Nullable
	private String mForwardingURL;

	@SerializedName("filterJson")
	@Nullable
	private List<Filter> mFilters;

	@Override
	public long getLength() {
		// Delay 1.5 and duration 3 give 1500 + 3000 = 4500 ms.
		return getDelay() + getDuration();
	}

	@Nullable
	public List<Filter> getFilters() {
		// Returns a read-only view of the filters. Unlike LightShow's sequence, a missing list
		// stays null here, so callers must check for it.
		return mFilters != null ? Collections.unmodifiableList(mFilters) : null;
	}

	public String getBottomImageUrl() {
		return mBottomImageUrl;
	}

	// Convert the delay to milliseconds when requested.
	public long getDelay() {
		// The cast drops any fraction of a millisecond. A missing key leaves the float at 0, which
		// gives 0.
		return (long) (mDelay * 1000.0f);
	}

	// Convert the duration to milliseconds when requested.
	public long getDuration() {
		return (long) (mDuration * 1000.0f);
	}

	@Nullable
	public String getForwardingBody() {
		return mForwardingBody;
	}

	@Nullable
	public String getForwardingTitle() {
		return mForwardingTitle;
	}

	@Nullable
	public String getForwardingURL() {
		return mForwardingURL;
	}

	@Override
	public CUEService getService() {
		return service;
	}

	public String getShareText() {
		return mShareText;
	}

	public String getTitleText() {
		return mTitleText;
	}

	@Override
	public int getType() {
		// Type code 3 is the selfie-cam case in DemoRepository.
		return 3;
	}

	public boolean hasNoFilterOption() {
		return mHasNoFilterOption;
	}
}
