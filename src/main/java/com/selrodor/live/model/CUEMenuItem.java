/*
 * Three strings filled by Gson from title, url and icon; there is no constructor or setter here,
 * so only parsing fills them.
 */
package com.selrodor.live.model;

import com.google.gson.annotations.SerializedName;

/**
 * A custom drawer item that opens its URL in a web page.
 */
public class CUEMenuItem {

	@SerializedName("title")
	private String title;

	@SerializedName("url")
	private String url;

	@SerializedName("icon")
	private String icon;

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

	public String getIcon() {
		return icon;
	}
}
