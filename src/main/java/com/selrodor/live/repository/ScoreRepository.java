package com.selrodor.live.repository;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.lifecycle.LiveData;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.selrodor.live.R;
import com.selrodor.live.utils.AppExecutors;
import com.selrodor.live.utils.cue.CUELogger;
import com.selrodor.live.viewmodel.base.SingleLiveEvent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sends scores and forms to the CUE server's ranker and asks it for the device's rank.
 */
public class ScoreRepository {

	public static final String TAG = "ScoreRepository";

	/**
	 * The command of trivia scores; their rank is asked for only after triviaMaxDelayTime more.
	 */
	public static final String COMMAND_TRIVIA = "trivia";

	/**
	 * Connect and read timeout of one request, in milliseconds.
	 */
	public static final int HTTP_TIMEOUT = 10000;

	/**
	 * The shortest wait between two rank queries or two attempts, so a zero interval in the data
	 * does not spin.
	 */
	public static final long MIN_RETRY_INTERVAL = 100;

	public final Context mContext;

	public final Gson mGson = new GsonBuilder().serializeNulls().create();

	/**
	 * Raised by reset; a submission started under an older generation posts nothing.
	 */
	public final AtomicInteger mGeneration = new AtomicInteger();

	public ScoreRepository(@NonNull Context context) {
		mContext = context.getApplicationContext();
	}

	public void init() {
		AppExecutors.init();
	}

	/**
	 * Drops the submissions still running: they stop at their next step and post nothing.
	 */
	public void reset() {
		mGeneration.incrementAndGet();
	}

	@NonNull
	public LiveData<Results> submitScore(@NonNull final SubmitBundle bundle) {
		final SingleLiveEvent<Results> result = new SingleLiveEvent<>();
		final int generation = mGeneration.get();

		AppExecutors.getInstance().networkIO().execute(() -> {
			Results results = bundle.config.simulate
				? simulate(bundle.scoreData)
				: submit(bundle, generation);

			if (results != null && generation == mGeneration.get())
				result.postValue(results);
		});

		return result;
	}

	@NonNull
	public LiveData<Boolean> submitForm(@NonNull final FormData form) {
		final SingleLiveEvent<Boolean> result = new SingleLiveEvent<>();

		AppExecutors.getInstance().networkIO().execute(() -> {
			JsonObject body = new JsonObject();
			body.addProperty("firstName", form.firstName);
			body.addProperty("lastName", form.lastName);
			body.addProperty("email", form.email);
			body.addProperty("deviceId", form.deviceId);
			body.addProperty("serviceId", form.serviceId);

			boolean stored;
			try {
				stored = post(mContext.getString(R.string.cue_form_url), mGson.toJson(body)) == HttpURLConnection.HTTP_OK;
			} catch (IOException e) {
				CUELogger.INSTANCE.w(TAG, "Form not sent", e);
				stored = false;
			}

			result.postValue(stored);
		});

		return result;
	}

	/**
	 * Without the server the device ranks alone: first of one, and the winner unless it scored 0.
	 */
	@NonNull
	public static Results simulate(@NonNull ScoreData scoreData) {
		return new Results(scoreData.score > 0, 1, 1, scoreData.score, scoreData.serviceId, false);
	}

	/**
	 * Returns null when reset dropped the submission, else the rank or a failed result.
	 */
	@Nullable
	@WorkerThread
	public Results submit(@NonNull SubmitBundle bundle, int generation) {
		SubmitConfig config = bundle.config;
		ScoreData scoreData = bundle.scoreData;
		int attempts = Math.max(1, config.attempts);
		long retryInterval = Math.max(MIN_RETRY_INTERVAL, config.retryInterval);

		// Trivia scores of other devices may reach the ranker up to triviaMaxDelayTime later.
		long rankDelay = config.delayTime;
		if (COMMAND_TRIVIA.equals(config.activityCommand))
			rankDelay += config.triviaMaxDelayTime;

		for (int attempt = 1; attempt <= attempts; attempt++) {
			if (attempt > 1 && !sleep(retryInterval, generation))
				return null;

			try {
				int code = post(mContext.getString(R.string.cue_score_url), scoreBody(config, scoreData));
				if (code != HttpURLConnection.HTTP_OK) {
					CUELogger.INSTANCE.w(TAG, "Score refused: " + code + ", attempt " + attempt, null);
					continue;
				}
			} catch (IOException e) {
				CUELogger.INSTANCE.w(TAG, "Score not sent, attempt " + attempt, e);
				continue;
			}

			if (!sleep(rankDelay, generation))
				return null;

			// Asks every retryInterval until the ranker answers, for rankerQueryTimeout at most.
			// Real time, not SystemClock, which Robolectric holds still.
			long deadline = System.currentTimeMillis() + config.rankerQueryTimeout;
			while (true) {
				RankResponse rank = queryRank(scoreData);
				if (rank != null)
					return new Results(rank.winner, rank.rank, rank.total, scoreData.score, scoreData.serviceId, false);

				if (System.currentTimeMillis() + retryInterval > deadline)
					break;
				if (!sleep(retryInterval, generation))
					return null;
			}

			CUELogger.INSTANCE.w(TAG, "No rank before the timeout, attempt " + attempt, null);
		}

		return new Results(false, 0, 0, scoreData.score, scoreData.serviceId, true);
	}

	@NonNull
	public String scoreBody(@NonNull SubmitConfig config, @NonNull ScoreData scoreData) {
		JsonObject body = new JsonObject();
		body.addProperty("serviceId", scoreData.serviceId);
		body.addProperty("deviceId", scoreData.deviceId);
		body.addProperty("score", scoreData.score);
		body.addProperty("modifiedDate", scoreData.modifiedDate);
		body.addProperty("command", config.activityCommand);
		return mGson.toJson(body);
	}

	/**
	 * Returns null while the ranker has no rank for the device or cannot be reached.
	 */
	@Nullable
	@WorkerThread
	public RankResponse queryRank(@NonNull ScoreData scoreData) {
		HttpURLConnection connection = null;
		try {
			String url = mContext.getString(R.string.cue_rank_url)
				+ "?serviceId=" + scoreData.serviceId
				+ "&deviceId=" + URLEncoder.encode(scoreData.deviceId, "UTF-8");
			connection = open(url);

			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;

			return mGson.fromJson(read(connection.getInputStream()), RankResponse.class);
		} catch (IOException | JsonSyntaxException e) {
			CUELogger.INSTANCE.w(TAG, "Rank query failed", e);
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	/**
	 * Sleeps and tells whether the submission is still wanted.
	 */
	public boolean sleep(long millis, int generation) {
		if (millis > 0) {
			try {
				Thread.sleep(millis);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return generation == mGeneration.get();
	}

	/**
	 * Posts a JSON body and returns the response code.
	 */
	@WorkerThread
	public static int post(@NonNull String url, @NonNull String json) throws IOException {
		HttpURLConnection connection = open(url);
		try {
			byte[] body = json.getBytes(StandardCharsets.UTF_8);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			connection.setFixedLengthStreamingMode(body.length);

			try (OutputStream out = connection.getOutputStream()) {
				out.write(body);
			}

			return connection.getResponseCode();
		} finally {
			connection.disconnect();
		}
	}

	@NonNull
	public static HttpURLConnection open(@NonNull String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(HTTP_TIMEOUT);
		connection.setReadTimeout(HTTP_TIMEOUT);
		return connection;
	}

	@NonNull
	public static String read(@NonNull InputStream in) throws IOException {
		try (InputStream input = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = input.read(buffer)) != -1)
				out.write(buffer, 0, count);
			return out.toString("UTF-8");
		}
	}

	/**
	 * The ranker's answer to a rank query.
	 */
	public static class RankResponse {
		public int rank;
		public int total;
		public boolean winner;
	}

	@SuppressWarnings("WeakerAccess")
	public static class SubmitBundle {

		@NonNull
		public final SubmitConfig config;

		@NonNull
		public final ScoreData scoreData;

		public SubmitBundle(@NonNull SubmitConfig config, @NonNull ScoreData scoreData) {
			this.config = config;
			this.scoreData = scoreData;
		}
	}

	/**
	 * Times are in milliseconds, as in CUEData.
	 */
	@SuppressWarnings("WeakerAccess")
	public static class SubmitConfig {

		public final boolean simulate;

		@NonNull
		public final String activityCommand;

		public final int attempts;

		public final long delayTime;

		public final long retryInterval;

		public final long triviaMaxDelayTime;

		public final long rankerQueryTimeout;

		public SubmitConfig(boolean simulate, @NonNull String activityCommand, int attempts, long delayTime,
							long retryInterval, long triviaMaxDelayTime, long rankerQueryTimeout) {
			this.simulate = simulate;
			this.activityCommand = activityCommand;
			this.attempts = attempts;
			this.delayTime = delayTime;
			this.retryInterval = retryInterval;
			this.triviaMaxDelayTime = triviaMaxDelayTime;
			this.rankerQueryTimeout = rankerQueryTimeout;
		}
	}

	@SuppressWarnings("WeakerAccess")
	public static class ScoreData {

		public final int serviceId;

		@NonNull
		public final String deviceId;

		public final int score;

		@Nullable
		public final String modifiedDate;

		public ScoreData(int serviceId, @NonNull String deviceId, int score, @Nullable String modifiedDate) {
			this.serviceId = serviceId;
			this.deviceId = deviceId;
			this.score = score;
			this.modifiedDate = modifiedDate;
		}
	}

	@SuppressWarnings("WeakerAccess")
	public static class FormData {

		@NonNull
		public final String firstName;

		@NonNull
		public final String lastName;

		@NonNull
		public final String email;

		@NonNull
		public final String deviceId;

		public final int serviceId;

		public FormData(@NonNull String firstName, @NonNull String lastName, @NonNull String email,
						@NonNull String deviceId, int serviceId) {
			this.firstName = firstName;
			this.lastName = lastName;
			this.email = email;
			this.deviceId = deviceId;
			this.serviceId = serviceId;
		}
	}

	/**
	 * The rank of a submitted score. A failed result (no attempt reached a rank) is not a winner
	 * and has rank and total 0.
	 */
	public static class Results {

		private final boolean winner;

		/**
		 * 1 is the best.
		 */
		private final int rank;

		private final int total;

		private final int score;

		private final int serviceId;

		private final boolean failed;

		public Results(boolean winner, int rank, int total, int score, int serviceId, boolean failed) {
			this.winner = winner;
			this.rank = rank;
			this.total = total;
			this.score = score;
			this.serviceId = serviceId;
			this.failed = failed;
		}

		public boolean isWinner() {
			return winner;
		}

		public int getRank() {
			return rank;
		}

		public int getTotal() {
			return total;
		}

		public int getScore() {
			return score;
		}

		public int getServiceId() {
			return serviceId;
		}

		public boolean isFailed() {
			return failed;
		}
	}
}
