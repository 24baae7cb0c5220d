package com.selrodor.live.model.trivia;

import androidx.annotation.Nullable;

import com.selrodor.live.model.CUEService;
import com.selrodor.live.model.CUETriggerable;
import com.google.gson.annotations.SerializedName;

public class TriviaGame implements CUETriggerable {

	@SerializedName("service")
	private CUEService service;

	@SerializedName("sponsorImageURL")
	@Nullable
	private String sponsorImageURL;

	@SerializedName("rulesTitle")
	@Nullable
	private String rulesTitle;

	@SerializedName("rulesBodyRight1")
	@Nullable
	private String rulesBodyRight1;

	@SerializedName("rulesBodyRight2")
	@Nullable
	private String rulesBodyRight2;

	@SerializedName("rulesBodyRight3")
	@Nullable
	private String rulesBodyRight3;

	@SerializedName("rulesBodyLeft1")
	@Nullable
	private String rulesBodyLeft1;

	@SerializedName("rulesBodyLeft2")
	@Nullable
	private String rulesBodyLeft2;

	@SerializedName("rulesBodyLeft3")
	@Nullable
	private String rulesBodyLeft3;

	/**
	 * Seconds the rules are shown before the game starts.
	 */
	@SerializedName("rulesDisplayDuration")
	private float rulesDisplayDuration;

	@Override
	public long getLength() {
		return getRulesDisplayDuration();
	}

	@Override
	public CUEService getService() {
		return service;
	}

	@Override
	public int getType() {
		// Type code 4 matches the trivia case in DemoRepository.
		return 4;
	}

	@Nullable
	public String getSponsorImageURL() {
		return sponsorImageURL;
	}

	@Nullable
	public String getRulesTitle() {
		return rulesTitle;
	}

	@Nullable
	public String getRulesBodyRight1() {
		return rulesBodyRight1;
	}

	@Nullable
	public String getRulesBodyRight2() {
		return rulesBodyRight2;
	}

	@Nullable
	public String getRulesBodyRight3() {
		return rulesBodyRight3;
	}

	@Nullable
	public String getRulesBodyLeft1() {
		return rulesBodyLeft1;
	}

	@Nullable
	public String getRulesBodyLeft2() {
		return rulesBodyLeft2;
	}

	@Nullable
	public String getRulesBodyLeft3() {
		return rulesBodyLeft3;
	}

	/**
	 * Milliseconds, e.g. 10.5 s gives 10500.
	 */
	public long getRulesDisplayDuration() {
		return (long) (rulesDisplayDuration * 1000.0f);
	}
}
