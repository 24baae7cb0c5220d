/*
 * One FAQ entry with a title and a body, filled by Gson from the same keys or built by the
 * constructor.
 */
package com.selrodor.live.model;

import com.google.gson.annotations.SerializedName;

public class CUEFaq {

	@SerializedName("title")
	private String title;

	@SerializedName("body")
	private String body;

	public CUEFaq(String title, String body) {
		this.title = title;
		this.body = body;
	}

	public String getTitle() {
		return title;
	}

	public String getBody() {
		return body;
	}
}
