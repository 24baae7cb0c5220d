package com.selrodor.live.viewmodel.lightshow;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selrodor.live.model.lightshow.Flash;
import com.selrodor.live.model.lightshow.LightShow;
import com.selrodor.live.utils.cue.CUELogger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;
import java.util.Set;

/**
 * Schedules a show's flashes on the main looper relative to a tap time and reports start, each
 * flash and end to the listener. Tap times must use the same milliseconds as
 * System.currentTimeMillis.
 */
public class LightShowController {

    public static final String TAG = "LightShowController";
    public static final int END_LIGHTSHOW_DELAY = 200;

    @Nullable
    public LightShow mLightShow;
    @Nullable
    public ShowHandler mShowHandler;
    @NonNull
    public final OnLightShowEventListener mListener;

    public LightShowController(@NonNull OnLightShowEventListener listener) {
        mListener = listener;
    }

    public void startLightShow(@NonNull LightShow lightShow, @IntRange(from = 1) final long tapTime, @Nullable String section) {
        // Stopping first keeps messages of a previous show from interleaving with the new one.
        stopLightShow();

        mLightShow = lightShow;
        mShowHandler = new ShowHandler(lightShow, tapTime, section, Looper.getMainLooper(), mListener);
        mShowHandler.start();
    }

    public void stopLightShow() {
        mLightShow = null;

        if (mShowHandler != null) {
            mShowHandler.release();
            mShowHandler = null;
        }
    }

    @Nullable
    public LightShow getLightShow() {
        return mLightShow;
    }
    
    public static class ShowHandler extends Handler {

        public static final int MSG_PREPARE = 1;
        public static final int MSG_NEXT_FLASH = 3;
        public static final int MSG_END = 4;

        @NonNull
        public final LightShow mLightShow;
        @IntRange(from = 1)
        public final long mStartTime;
        @Nullable
        public final String mSection;
        @NonNull
        public final OnLightShowEventListener mListener;

        public ShowHandler(@NonNull LightShow lightShow, @IntRange(from = 1) long tapTime, @Nullable String section, @NonNull Looper looper, @NonNull OnLightShowEventListener listener) {
            super(looper);
            mLightShow = lightShow;
            mStartTime = tapTime;
            mSection = section;
            mListener = listener;
        }

        public void start() {
            // Preparation runs as a message, so start() returns before any listener call.
            sendEmptyMessage(MSG_PREPARE);
        }

        public void release() {
            removeCallbacksAndMessages(null);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PREPARE:
                    // Every in-section flash whose end is already past is reported as skipped, and
                    // playback resumes after the last such flash. With tap 1_000, a flash at 500
                    // lasting 200 ends at 1_700, so at 2_000 it is skipped.
                    List<Flash> flashes = mLightShow.getSequence();

                    int flashPosition = 0;
                    for (int i = 0; i < flashes.size(); i++) {
                        Flash flash = flashes.get(i);
                        if (!isCurrentSectionFlash(flash)) {
                            continue;
                        }

                        // End of the flash: show start + flash start + flash duration
                        long endPointOfFlash = mStartTime + flash.getStartTime() + flash.getDuration();
                        long nowTime = now();

                        if (nowTime > endPointOfFlash) {
                            // position of the next flash to process in the list
                            flashPosition = i + 1;
                            mListener.onLightShowSkipped(new LightShowEvent(mLightShow, LightShowEvent.LS_FLASH, flash));
                        }
                    }

                    CUELogger.INSTANCE.i(TAG, "skip " + flashPosition + " flashes", null);
                    requestNextFlash(flashPosition);
                    // The first flash is only queued here and runs after this message returns, so
                    // LS_START and its state recovery always come before it.
                    mListener.onLightShowEvent(new LightShowEvent(mLightShow, LightShowEvent.LS_START, null));
                    break;

                case MSG_NEXT_FLASH:
                    // arg1 holds this flash's index so the following one can be found.
                    int position = msg.arg1;
                    Flash flash = (Flash) msg.obj;
                    // Flashes outside the section produce no event, but the chain still moves on.
                    if (!isCurrentSectionFlash(flash)) {
                        CUELogger.INSTANCE.i(TAG, "skip " + position + " flashes. not in a section", null);
                        requestNextFlash(position + 1);
                        return;
                    }

                    mListener.onLightShowEvent(new LightShowEvent(mLightShow, LightShowEvent.LS_FLASH, flash));
                    requestNextFlash(position + 1);
                    break;

                case MSG_END:
                    mListener.onLightShowEvent(new LightShowEvent(mLightShow, LightShowEvent.LS_END, null));
                    break;
            }
        }

        public final boolean isCurrentSectionFlash(Flash flash) {
            Set<String> sections = flash.getSections();
            // A flash with sections never matches when no section is set. A flash without sections
            // matches any section, null included.
            if (!sections.isEmpty() && (mSection == null)) {
                return false;
            }

            return sections.isEmpty() || sections.contains(mSection);
        }

        /**
         * Request the next flash using the Handler
         */
        public final void requestNextFlash(@IntRange(from = 0) int position) {
            List<Flash> flashes = mLightShow.getSequence();
            // After the last flash, the end event follows END_LIGHTSHOW_DELAY (200 ms) later.
            if (position >= flashes.size()) {
                sendEmptyMessageDelayed(MSG_END, END_LIGHTSHOW_DELAY);
                return;
            }

            Flash nextFlash = flashes.get(position);
            long startTimeOfNextFlash = mStartTime + nextFlash.getStartTime();

            // Delay from now until the next flash starts
            long diff = startTimeOfNextFlash - now();

            Message msg = obtainMessage();
            msg.what = MSG_NEXT_FLASH;
            msg.arg1 = position;
            msg.obj = nextFlash;
            sendMessageDelayed(msg, diff);
        }

        public final long now() {
            return System.currentTimeMillis();
        }
    }

    /**
     * As built here, only LS_FLASH events carry a flash; LS_START and LS_END carry null.
     */
    public static class LightShowEvent {

        @Retention(RetentionPolicy.SOURCE)
        public @interface LightShowEventType {}

        public static final int LS_START = 0;
        public static final int LS_FLASH = 1;
        public static final int LS_END = 2;

        @NonNull
        public final LightShow mLightShow;
        public final int mType;
        @Nullable
        public final Flash mFlash;

        public LightShowEvent(@NonNull LightShow lightShow, @LightShowEventType int type, @Nullable Flash flash) {
            mLightShow = lightShow;
            mType = type;
            mFlash = flash;
        }

        @Nullable
        public Flash getFlash() {
            return mFlash;
        }

        @NonNull
        public LightShow getLightShow() {
            return mLightShow;
        }

        public int getType() {
            return mType;
        }
    }

    public interface OnLightShowEventListener {

        /**
         * @see LightShowEvent#LS_START
         * @see LightShowEvent#LS_FLASH
         * @see LightShowEvent#LS_END
         */
       void onLightShowEvent(@NonNull LightShowEvent lightShowEvent);

        /**
         * Called when a flash event has been skipped
         */
       void onLightShowSkipped(@NonNull LightShowEvent lightShowEvent);
    }
}
