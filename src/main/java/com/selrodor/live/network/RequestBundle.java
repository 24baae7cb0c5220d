/*
 * Holds a URL and a file name as an unchangeable pair, reachable both as public final fields and
 * through getters.
 */
package com.selrodor.live.network;

import androidx.annotation.NonNull;

@SuppressWarnings("unused")
public class RequestBundle {

	@NonNull
	public final String mUrl;

	@NonNull
	public final String mFilename;

	public RequestBundle(@NonNull String url, @NonNull String filename) {
		mUrl = url;
		mFilename = filename;
	}

	@NonNull
	public String getFilename() {
		return mFilename;
	}

	@NonNull
	public String getUrl() {
		return mUrl;
	}
}
