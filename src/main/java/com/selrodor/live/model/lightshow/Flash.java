package com.selrodor.live.model.lightshow;

import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One step of a light show. A Flash made without data has the invalid type -1, so no processor
 * acts on it.
 */
public class Flash {

	@SerializedName("type")
	private short type = -1;

	/**
	 * Milliseconds from the start of the show.
	 */
	@SerializedName("startTime")
	private long startTime;

	@SerializedName("duration")
	private long duration;

	@SerializedName("url")
	@Nullable
	private String url;

	/**
	 * Colours as "#RRGGBB" or "#AARRGGBB".
	 */
	@SerializedName("colors")
	@Nullable
	private List<String> colors;

	@SerializedName("probabilities")
	@Nullable
	private float[] probabilities;

	@SerializedName("intensity")
	private float intensity;

	@SerializedName("extension")
	@Nullable
	private Integer extension;

	@SerializedName("volume")
	private float volume;

	@SerializedName("sections")
	@Nullable
	private List<String> sections;

	public short getType() {
		return type;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getDuration() {
		return duration;
	}

	@Nullable
	public String getUrl() {
		return url;
	}

	@Nullable
	public int[] getColors() {
		if (colors == null) return null;
		int[] result = new int[colors.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = Color.parseColor(colors.get(i));
		}
		return result;
	}

	@Nullable
	public float[] getProbabilities() {
		return probabilities;
	}

	public float getIntensity() {
		return intensity;
	}

	@Nullable
	public Integer getExtension() {
		return extension;
	}

	public float getVolume() {
		return volume;
	}

	@NonNull
	public Set<String> getSections() {
		return sections != null ? new HashSet<>(sections) : Collections.emptySet();
	}
}
