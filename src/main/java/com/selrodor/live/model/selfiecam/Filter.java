package com.selrodor.live.model.selfiecam;

import com.google.gson.annotations.SerializedName;

/**
 * An image drawn over a selfie cam picture.
 */
public class Filter {

	@SerializedName("imageURL")
	private String imageUrl;

	public String getImageUrl() {
		return imageUrl;
	}
}
