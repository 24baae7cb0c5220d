/*
 * Holds one instruction's texts and image in one of two forms: parsed from JSON with an image URL,
 * or built with a drawable id.
 */
package com.selrodor.live.model;

import androidx.annotation.DrawableRes;

import com.google.gson.annotations.SerializedName;

/**
 * A light show instruction. The data names its image as a bundled resource URL; formatting turns
 * it into the drawable id that the list shows.
 */
public class CUEInstruction {

	@SerializedName("title")
	private String title;

	@SerializedName("subtitle")
	private String subtitle;

	@SerializedName("image")
	private String imageUrl;

	/**
	 * Transient, so Gson neither reads nor writes it; a parsed instance keeps 0, and a constructed
	 * one has no imageUrl.
	 */
	@DrawableRes
	private transient int image;

	public CUEInstruction(String title, String subtitle, @DrawableRes int image) {
		this.title = title;
		this.subtitle = subtitle;
		this.image = image;
	}

	public String getTitle() {
		return title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	@DrawableRes
	public int getImage() {
		return image;
	}
}
