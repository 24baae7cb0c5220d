/*
 * Gson-mapped event data, where each field takes the JSON key named in its annotation. Object
 * fields stay null when their key is missing, booleans stay false and longs stay 0. Only the menu
 * accessors add logic: getMenuTexts pads to the four built-in items, and shouldEnableMenuItem
 * defaults to visible.
 */
package com.selrodor.live.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

/**
 * The event data for one API key, as the CUE server sends it.
 */
public class CUEData {

	/**
	 * The drawer's own items: Live, Demo, Help, Info.
	 */
	public static final int MENU_ITEMS = 4;

	/**
	 * Returned exactly as sent, without parsing.
	 */
	@SerializedName("primaryColor")
	@Nullable
	private String primaryColor;

	@SerializedName("clientImageURL")
	@Nullable
	private String clientImageUrl;

	@SerializedName("qrCodeImageURL")
	@Nullable
	private String qrCodeImage;

	@SerializedName("menuTexts")
	@Nullable
	private String[] menuTexts;

	@SerializedName("menuVisibility")
	@Nullable
	private boolean[] menuVisibility;

	@SerializedName("customMenu")
	@Nullable
	private CUEMenuItem[] customMenu;

	@SerializedName("services")
	@Nullable
	private CUEServices services;

	@SerializedName("faqs")
	@Nullable
	private CUEFaq[] faqs;

	@SerializedName("email")
	@Nullable
	private String email;

	@SerializedName("instructions")
	@Nullable
	private CUEInstruction[] instructions;

	/**
	 * There is one trigger for each of the three demos, and each matches one of the image URL
	 * fields below.
	 */
	@SerializedName("demoTriggerLightShow")
	@Nullable
	private String demoTriggerLightShow;

	@SerializedName("demoTriggerSelfieCam")
	@Nullable
	private String demoTriggerSelfieCam;

	@SerializedName("demoTriggerTrivia")
	@Nullable
	private String demoTriggerTrivia;

	/**
	 * These are the demo card images that the demo list loads.
	 */
	@SerializedName("demoTriggerLightShowURL")
	@Nullable
	private String demoTriggerLightShowUrl;

	@SerializedName("demoTriggerSelfieCamURL")
	@Nullable
	private String demoTriggerSelfieCamUrl;

	@SerializedName("demoTriggerTriviaURL")
	@Nullable
	private String demoTriggerTriviaUrl;

	@SerializedName("demoTrackURL")
	@Nullable
	private String demoTrackUrl;

	/**
	 * Missing booleans read as false, so these features are off unless the data turns them on.
	 */
	@SerializedName("usesMqtt")
	private boolean usesMqtt;

	@SerializedName("usesMqttDryRun")
	private boolean usesMqttDryRun;

	@SerializedName("requestReview")
	private boolean requestReviewEnabled;

	@SerializedName("disableTriviaFlash")
	private boolean disableTriviaFlash;

	/**
	 * Milliseconds, as the score submission reads them.
	 */
	@SerializedName("rankQueryDelayTime")
	private long rankQueryDelayTime;

	/**
	 * Returned as given, and 0 when the key is missing.
	 */
	@SerializedName("rankQueryRetryInterval")
	private long rankQueryRetryInterval;

	@SerializedName("triviaMaxDelayTime")
	private long triviaMaxDelayTime;

	@SerializedName("rankerQueryTimeout")
	private long rankerQueryTimeout;

	@Nullable
	public String getPrimaryColor() {
		return primaryColor;
	}

	@Nullable
	public String getClientImageUrl() {
		return clientImageUrl;
	}

	@Nullable
	public String getQrCodeImage() {
		return qrCodeImage;
	}

	/**
	 * One title per drawer item, null where the data has none.
	 */
	@NonNull
	public String[] getMenuTexts() {
		// A missing array becomes four nulls. A short one is padded and a longer one kept whole,
		// so two texts give t0, t1, null, null and six give all six. Because each call returns a
		// copy, callers cannot change the stored array.
		if (menuTexts == null) return new String[MENU_ITEMS];
		return Arrays.copyOf(menuTexts, Math.max(menuTexts.length, MENU_ITEMS));
	}

	/**
	 * Items the data does not mention stay visible.
	 */
	public boolean shouldEnableMenuItem(int index) {
		// With visibility true, false: index 0 is shown, index 1 is hidden, and index 3 is shown
		// because it is past the end.
		return menuVisibility == null || index >= menuVisibility.length || menuVisibility[index];
	}

	@Nullable
	public CUEMenuItem[] getCustomMenu() {
		return customMenu;
	}

	@Nullable
	public CUEServices getServices() {
		return services;
	}

	@Nullable
	public CUEFaq[] getFaqs() {
		return faqs;
	}

	@Nullable
	public String getEmail() {
		return email;
	}

	@Nullable
	public CUEInstruction[] getInstructions() {
		return instructions;
	}

	@Nullable
	public String getDemoTriggerLightShow() {
		return demoTriggerLightShow;
	}

	@Nullable
	public String getDemoTriggerSelfieCam() {
		return demoTriggerSelfieCam;
	}

	@Nullable
	public String getDemoTriggerTrivia() {
		return demoTriggerTrivia;
	}

	@Nullable
	public String getDemoTriggerLightShowUrl() {
		return demoTriggerLightShowUrl;
	}

	@Nullable
	public String getDemoTriggerSelfieCamUrl() {
		return demoTriggerSelfieCamUrl;
	}

	@Nullable
	public String getDemoTriggerTriviaUrl() {
		return demoTriggerTriviaUrl;
	}

	@Nullable
	public String getDemoTrackUrl() {
		return demoTrackUrl;
	}

	public boolean getUsesMqtt() {
		return usesMqtt;
	}

	public boolean getUsesMqttDryRun() {
		return usesMqttDryRun;
	}

	public boolean isRequestReviewEnabled() {
		return requestReviewEnabled;
	}

	public boolean getDisableTriviaFlash() {
		return disableTriviaFlash;
	}

	public long getRankQueryDelayTime() {
		return rankQueryDelayTime;
	}

	public long getRankQueryRetryInterval() {
		return rankQueryRetryInterval;
	}

	public long getTriviaMaxDelayTime() {
		return triviaMaxDelayTime;
	}

	public long getRankerQueryTimeout() {
		return rankerQueryTimeout;
	}
}
