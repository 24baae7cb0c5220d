/*
 * Gson fills the fields from the JSON keys named in the annotations. Getters turn times given in
 * seconds into milliseconds. The cooldown and the tap flag are boxed, so a missing key can be told
 * apart from 0 or false. List getters return read-only views, or null when the key was missing.
 */
package com.selrodor.live.model.upn;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

/**
 * The CUEUpn class holds what the user should see when a upn trigger is detected.
 *
 * @see CUEUpnButton
 */

public class CUEUpn {

	@SerializedName("autoSwipe")
	private boolean mAutoSwipe;

	@SerializedName("autoSwipeDuration_seconds")
	private float mAutoSwipeDuration;

	@SerializedName("bleBody")
	@Nullable
	private String mBleBody;

	@SerializedName("bleEnabled")
	@Nullable
	private boolean mBleEnabled;

	@SerializedName("bleShowOnTap")
	@Nullable
	private Boolean mBleShowUpnOnTap = true;

	@SerializedName("bleSubtitle")
	@Nullable
	private String mBleSubtitle;

	@SerializedName("bleTitle")
	@Nullable
	private String mBleTitle;

	@SerializedName("buttons")
	private List<CUEUpnButton> mButtons;

	@SerializedName("cooldown_seconds")
	@Nullable
	private Float mCooldown;

	@SerializedName("images")
	@Nullable
	private List<String> mImages;

	@SerializedName("latitude")
	private double mLat;

	@SerializedName("longitude")
	private double mLng;

	@SerializedName("locationSubtitle")
	@Nullable
	private String mLocationSubtitle;

	@SerializedName("locationTitle")
	@Nullable
	private String mLocationTitle;

	@SerializedName("type")
	private String mType;

	@SerializedName("url")
	@Nullable
	private String mUrl;

	public long getCooldown() {
		// Converts seconds to milliseconds: 2.5 gives 2500. Returns -1 when the key was missing,
		// so a cooldown of 0 stays distinct from no cooldown.
		return mCooldown != null ? (long) (mCooldown * 1000.0f) : -1;
	}

	@Nullable
	public List<String> getImages() {
		return mImages != null ? Collections.unmodifiableList(mImages) : null;
	}

	public boolean getBleShowUpnOnTap() {
		return mBleShowUpnOnTap != null && mBleShowUpnOnTap;
	}

	public long getAutoSwipeDuration() {
		// Converts seconds to milliseconds, dropping any fraction of a millisecond. A missing key
		// gives 0.
		return (long) (mAutoSwipeDuration * 1000.0f);
	}

	@Nullable
	public String getBleBody() {
		return mBleBody;
	}

	@Nullable
	public String getBleSubtitle() {
		return mBleSubtitle;
	}

	@Nullable
	public String getBleTitle() {
		return mBleTitle;
	}

	public List<CUEUpnButton> getButtons() {
		return mButtons;
	}

	/**
	 * Coordinates are primitives, so missing keys read as 0.0 rather than null.
	 */
	public double getLat() {
		return mLat;
	}

	public double getLng() {
		return mLng;
	}

	@Nullable
	public String getLocationSubtitle() {
		return mLocationSubtitle;
	}

	@Nullable
	public String getLocationTitle() {
		return mLocationTitle;
	}

	public String getType() {
		return mType;
	}

	@Nullable
	public String getUrl() {
		return mUrl;
	}

	public boolean isAutoSwipe() {
		return mAutoSwipe;
	}

	public boolean isBleEnabled() {
		return mBleEnabled;
	}
}
