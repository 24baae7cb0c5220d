/*
 * Submits game scores and contact forms through ScoreRepository and exposes their results as
 * LiveData. Each submit builds a request object and sets it on a MutableLiveData; switchMap then
 * calls the repository and forwards the LiveData it returns, so observers of getWinnerResult or
 * getFormSubmittedResult follow the latest request. The device id is read once in the constructor
 * and attached to every score and form.
 */
package com.selrodor.live.viewmodel;

import android.app.Application;

import androidx.annotation.IntRange;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUEService;
import com.selrodor.live.repository.ScoreRepository;
import com.selrodor.live.utils.cue.CUEUtils;

import java.util.Random;

import kotlin.jvm.functions.Function1;

public class CUEScoreViewModel extends AndroidViewModel {
    /**
     * Used as the exclusive bound for random scores, so submitRndScore yields 0 to
     * Integer.MAX_VALUE - 1.
     */
    public static final int MAX_SCORE = Integer.MAX_VALUE;

    @NonNull
    public final MutableLiveData<ScoreRepository.SubmitBundle> mScoreRequest = new MutableLiveData<>();

    /**
     * Repository calls happen only when a request value is set, which is after the constructor has
     * assigned mScoreRepository.
     */
    @NonNull
    public final LiveData<ScoreRepository.Results> mScoreResponse = Transformations.switchMap(
            mScoreRequest,
            new Function1<ScoreRepository.SubmitBundle, LiveData<ScoreRepository.Results>>() {
                @Override
                public LiveData<ScoreRepository.Results> invoke(ScoreRepository.SubmitBundle input) {
                    return mScoreRepository.submitScore(input);
                }
            }
    );

    @NonNull
    public final MutableLiveData<ScoreRepository.FormData> mFormRequest = new MutableLiveData<>();

    @NonNull
    public final LiveData<Boolean> mFormResponse = Transformations.switchMap(
            mFormRequest,
            new Function1<ScoreRepository.FormData, LiveData<Boolean>>() {
                @Override
                public LiveData<Boolean> invoke(ScoreRepository.FormData input) {
                    return mScoreRepository.submitForm(input);
                }
            }
    );

    // Instance fields
    @NonNull
    public ScoreRepository mScoreRepository;
    @NonNull
    public final String mDeviceId;
    @NonNull
    public final Random mRnd;

    public CUEScoreViewModel(@NonNull Application application) {
        super(application);
        mDeviceId = CUEUtils.getDeviceId(application);
        mScoreRepository = new ScoreRepository(application);
        // Seeded with the current time in milliseconds, so view models created at different
        // milliseconds draw different random scores.
        mRnd = new Random(System.currentTimeMillis());
    }

    /**
     * Both init and reset forward straight to the repository.
     */
    public void init() {
        mScoreRepository.init();
    }

    public void reset() {
        mScoreRepository.reset();
    }

    @MainThread
    public void submitRndScore(
            @NonNull CUEData data,
            @NonNull CUEService service,
            boolean simulate,
            @IntRange(from = 1) int attempts
    ) {
        // Random scores are sent with the "lightshow" command, while the score-taking overload
        // below uses "trivia"; both end in the final submitScore.
        submitScore(data, service, simulate, "lightshow", mRnd.nextInt(MAX_SCORE), attempts);
    }

    @MainThread
    public void submitScore(
            @NonNull CUEData data,
            @NonNull CUEService service,
            boolean simulate,
            @IntRange(from = 0) int score,
            @IntRange(from = 1) int attempts
    ) {
        submitScore(data, service, simulate, "trivia", score, attempts);
    }

    @MainThread
    public final void submitScore(
            @NonNull CUEData data,
            @NonNull CUEService service,
            boolean simulate,
            @NonNull String activityCommand,
            @IntRange(from = 0) int score,
            @IntRange(from = 1) int attempts
    ) {
        // The submission is identified by the service id, this device's id, the score and the
        // service's modified date.
        ScoreRepository.ScoreData scoreData = new ScoreRepository.ScoreData(
                service.getId(),
                mDeviceId,
                score,
                service.getModifiedDate()
        );

        // The timing values are read from CUEData at call time and stored in the config as plain
        // longs.
        long delayTime = data.getRankQueryDelayTime();
        long retryInterval = data.getRankQueryRetryInterval();
        long triviaMaxDelayTime = data.getTriviaMaxDelayTime();
        long rankerQueryTimeout = data.getRankerQueryTimeout();
        ScoreRepository.SubmitConfig config = new ScoreRepository.SubmitConfig(
                simulate,
                activityCommand,
                attempts,
                delayTime,
                retryInterval,
                triviaMaxDelayTime,
                rankerQueryTimeout
        );

        // setValue must run on the main thread; a new bundle replaces the previous one and
        // switchMap switches to the new submission's result.
        mScoreRequest.setValue(new ScoreRepository.SubmitBundle(config, scoreData));
    }

    @MainThread
    public void submitForm(
            @NonNull CUEService service,
            @NonNull String firstName,
            @NonNull String lastName,
            @NonNull String email) {
        // The form carries the names and email together with the device id and service id; its
        // outcome arrives as a Boolean on getFormSubmittedResult.
        mFormRequest.setValue(new ScoreRepository.FormData(firstName, lastName, email, mDeviceId, service.getId()));
    }

    @NonNull
    public LiveData<Boolean> getFormSubmittedResult() {
        return mFormResponse;
    }

    @NonNull
    public LiveData<ScoreRepository.Results> getWinnerResult() {
        return mScoreResponse;
    }
}
