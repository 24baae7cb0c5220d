package com.selrodor.live.model.upn;

import com.google.gson.annotations.SerializedName;

public class CUEUpnButton {

	@SerializedName("title")
	private String title;

	@SerializedName("url")
	private String url;

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}
}
