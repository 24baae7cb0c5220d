/*
 * An immutable tone record that can cross a Parcel, for example inside a Bundle. writeToParcel
 * writes the trigger, type, timestamp, latency and demo flag in that order, and the Parcel
 * constructor reads them back in the same order, with the flag sent as 1 or 0. The two must change
 * together, or the fields shift into one another.
 */
package com.selrodor.live.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * A heard trigger together with the type of the data service that holds it (see
 * {@link CUETriggerable#getType()}), the time it was heard and how late it was detected.
 */
public class CUETone implements Parcelable {

	@NonNull
	private final String trigger;
	private final int type;
	private final long timestamp;
	private final long detectionLatency;
	private final boolean demo;

	public CUETone(@NonNull String trigger, int type, long timestamp, long detectionLatency, boolean demo) {
		this.trigger = trigger;
		this.type = type;
		this.timestamp = timestamp;
		this.detectionLatency = detectionLatency;
		this.demo = demo;
	}

	protected CUETone(Parcel in) {
		// Java evaluates arguments left to right, so the reads happen in write order; any nonzero
		// int reads as demo.
		this(in.readString(), in.readInt(), in.readLong(), in.readLong(), in.readInt() != 0);
	}

	@NonNull
	public String getTrigger() {
		return trigger;
	}

	public int getType() {
		return type;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public long getDetectionLatency() {
		return detectionLatency;
	}

	public boolean isDemo() {
		return demo;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(trigger);
		dest.writeInt(type);
		dest.writeLong(timestamp);
		dest.writeLong(detectionLatency);
		dest.writeInt(demo ? 1 : 0);
	}

	/**
	 * CREATOR is the static field Android looks up to rebuild single tones and tone arrays from a
	 * Parcel.
	 */
	public static final Creator<CUETone> CREATOR = new Creator<CUETone>() {
		@Override
		public CUETone createFromParcel(Parcel in) {
			return new CUETone(in);
		}

		@Override
		public CUETone[] newArray(int size) {
			return new CUETone[size];
		}
	};
}
