/*
 * Groups the data's four service lists, each filled by Gson from its key and null when that key is
 * absent. Callers check for null themselves; the Live screen, for example, reads lightShows
 * through orEmpty.
 */
package com.selrodor.live.model;

import androidx.annotation.Nullable;

import com.selrodor.live.model.lightshow.LightShow;
import com.selrodor.live.model.live.LiveController;
import com.selrodor.live.model.selfiecam.SelfieCam;
import com.selrodor.live.model.trivia.TriviaGame;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CUEServices {

	/**
	 * A JSON array that is present but empty gives an empty list, not null.
	 */
	@SerializedName("lightShows")
	@Nullable
	private List<LightShow> lightShows;

	@SerializedName("selfieCams")
	@Nullable
	private List<SelfieCam> selfieCams;

	@SerializedName("triviaGames")
	@Nullable
	private List<TriviaGame> triviaGames;

	@SerializedName("liveControllers")
	@Nullable
	private List<LiveController> liveControllers;

	@Nullable
	public List<LightShow> getLightShows() {
		return lightShows;
	}

	@Nullable
	public List<SelfieCam> getSelfieCams() {
		return selfieCams;
	}

	@Nullable
	public List<TriviaGame> getTriviaGames() {
		return triviaGames;
	}

	@Nullable
	public List<LiveController> getLiveControllers() {
		return liveControllers;
	}
}
