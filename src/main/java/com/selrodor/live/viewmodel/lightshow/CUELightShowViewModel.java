package com.selrodor.live.viewmodel.lightshow;

import android.annotation.SuppressLint;
import android.app.Application;

import androidx.annotation.IntRange;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUETone;
import com.selrodor.live.model.lightshow.Flash;
import com.selrodor.live.model.lightshow.LightShow;
import com.selrodor.live.model.live.CUELiveTrigger;
import com.selrodor.live.model.live.LiveController;
import com.selrodor.live.utils.cue.CUEUtils;
import com.selrodor.live.viewmodel.base.SingleLiveEvent;

import java.util.List;

/**
 * Turns detected tones into light show playback and exposes flash requests and running state as
 * single-delivery events.
 */
public class CUELightShowViewModel extends AndroidViewModel {

    public final MutableLiveData<Boolean> mRunning = new SingleLiveEvent<>();
    public final MutableLiveData<CUELightShowRequest> mRequest = new SingleLiveEvent<>();
    @NonNull
    public final LightShowController mLightShowController;
    @NonNull
    public final LightShowFlashController mLightShowFlashController;
    public long mStartTime;

    public CUELightShowViewModel(@NonNull Application application) {
        super(application);

        LightShowController.OnLightShowEventListener lightShowEventListener = new LightShowController.OnLightShowEventListener() {

            @Override
            public void onLightShowSkipped(@NonNull LightShowController.LightShowEvent lightShowEvent) {
                processSkippedFlash(lightShowEvent);
            }

            @Override
            public void onLightShowEvent(@NonNull LightShowController.LightShowEvent lightShowEvent) {
                processLightShowEvent(lightShowEvent);
            }
        };

        mLightShowController = new LightShowController(lightShowEventListener);
        // Flash requests go straight into mRequest through setValue, so every processFlash and
        // recover call must run on the main thread.
        mLightShowFlashController = new LightShowFlashController(mRequest::setValue);
    }

    @Override
    public void onCleared() {
        super.onCleared();
        // Removes the show's pending handler messages so no flash fires after the ViewModel is
        // cleared.
        resetLightShow();
    }

    @Nullable
    public LightShow getLightShow() {
        return mLightShowController.getLightShow();
    }

    @MainThread
    public final void startLightShow(@NonNull LightShow lightShow, @IntRange(from = 1) long tapTime, @Nullable String section) {
        mStartTime = tapTime;

        mLightShowController.startLightShow(lightShow, tapTime, section);
    }

    @MainThread
    public void resetLightShow() {
        mLightShowController.stopLightShow();
    }

    @MainThread
    @SuppressLint("SwitchIntDef")
    public boolean playTone(@NonNull CUEData data, @NonNull CUETone tone, @Nullable String section) {
        List<LightShow> lightShows;
        List<LiveController> liveControllers;

        boolean hasTrigger = false;
        String tCode = tone.getTrigger();
        switch (tone.getType()) {
            case 2: // light show
                lightShows = data.getServices().getLightShows();
                if (lightShows == null) {
                    break;
                }

                for (LightShow ls : lightShows) {
                    if (CUEUtils.getTrigger(ls, tCode) == null) {
                        continue;
                    }

                    hasTrigger = true;
                    // Shifts the start back by the trigger offset. A timestamp of 10_000 with an
                    // offset of 1_500 starts the show as if tapped at 8_500, so flashes already
                    // over are skipped.
                    long triggerOffset = CUEUtils.getTriggerOffset(ls, tone.getTrigger(), tone.getDetectionLatency());

                    long offsettedTapTime = tone.getTimestamp() - triggerOffset;
                    // Only the first light show holding the trigger is started, and startLightShow
                    // stops any running show first.
                    startLightShow(ls, offsettedTapTime, section);

                    break;
                }
                break;

            case 5: // live mode
                liveControllers = data.getServices().getLiveControllers();
                if (liveControllers == null) {
                    break;
                }

                for (LiveController lc : liveControllers) {
                    List<CUELiveTrigger> triggers = lc.getTriggers();
                    if (triggers == null) {
                        continue;
                    }

                    for (CUELiveTrigger trigger : triggers) {
                        // getSymbol() must not be null; tCode may be.
                        if (trigger.getSymbol().equals(tCode)) {
                            // Live mode sends the flash at once, without scheduling, and stops at
                            // the first matching trigger across all controllers.
                            mLightShowFlashController.processFlash(lc.getType(), trigger.getFlash());
                            return true;
                        }
                    }
                }
                break;
        }

        return hasTrigger;
    }

    public final void processLightShowEvent(@NonNull LightShowController.LightShowEvent lightShowEvent) {
        switch (lightShowEvent.getType()) {
            case LightShowController.LightShowEvent.LS_START:
                // recover replays the kept state from skipped flashes. Each replayed request is a
                // separate setValue, so an inactive observer only gets the last one.
                mRunning.postValue(Boolean.TRUE);
                mLightShowFlashController.recover();
                break;
            case LightShowController.LightShowEvent.LS_END:
                mRunning.postValue(Boolean.FALSE);
                break;
            case LightShowController.LightShowEvent.LS_FLASH:
                Flash flash = lightShowEvent.getFlash();
                // Only LS_FLASH events carry a flash; one without it is ignored.
                if (flash == null) {
                    break;
                }

                int mode = lightShowEvent.getLightShow().getType();
                mLightShowFlashController.processFlash(mode, flash);
                break;
        }
    }

    public final void processSkippedFlash(@NonNull LightShowController.LightShowEvent lightShowEvent) {
        Flash flash = lightShowEvent.getFlash();
        if (flash == null) {
            return;
        }

        int mode = lightShowEvent.getLightShow().getType();
        mLightShowFlashController.processSkippedFlash(mode, flash);
    }

    @NonNull
    public LiveData<CUELightShowRequest> getRequest() {
        return mRequest;
    }

    public long getStartTime() {
        return mStartTime;
    }

    @NonNull
    public LiveData<Boolean> isRunning() {
        return mRunning;
    }
}
