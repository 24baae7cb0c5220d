/*
 * Process-wide sound effect player built on one static SoundPool. init loads the raw resource of
 * each effect once and records its sound ID; play starts an effect after stopping the stream that
 * effect last started, and stop halts the recorded streams of every effect. init must run before
 * play or stop, because both use sSoundPool directly.
 */
package com.selrodor.live.utils.cue;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.util.SparseIntArray;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.RawRes;

import com.selrodor.live.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CUESoundPool {

    @Retention(RetentionPolicy.SOURCE)
    @IntDef(value = {
            TRIVIA_INSTRUCTION_TIMEOUT,
            TRIVIA_COUNTDOWN,
            TRIVIA_ANSWER_CORRECT,
            TRIVIA_ANSWER_INCORRECT
    })
    public @interface CUEEffect {};

    public static final int TRIVIA_INSTRUCTION_TIMEOUT  = 1;
    public static final int TRIVIA_COUNTDOWN            = 2;
    public static final int TRIVIA_ANSWER_CORRECT       = 3;
    public static final int TRIVIA_ANSWER_INCORRECT     = 4;

    /**
     * Sets the order for loading and stopping, and every entry needs a resource in
     * EFFECT_RESOURCES.
     */
    public static final int[] EFFECTS = new int[]{
            TRIVIA_INSTRUCTION_TIMEOUT,
            TRIVIA_COUNTDOWN,
            TRIVIA_ANSWER_CORRECT,
            TRIVIA_ANSWER_INCORRECT
    };

    public static final SparseIntArray EFFECT_RESOURCES = new SparseIntArray();
    static {
        EFFECT_RESOURCES.put(TRIVIA_INSTRUCTION_TIMEOUT, R.raw.cue_rules_countdown);
        EFFECT_RESOURCES.put(TRIVIA_COUNTDOWN, R.raw.cue_question_countdown);
        EFFECT_RESOURCES.put(TRIVIA_ANSWER_CORRECT, R.raw.cue_answer_correct);
        EFFECT_RESOURCES.put(TRIVIA_ANSWER_INCORRECT, R.raw.cue_answer_incorrect);
    }

    public static SoundPool sSoundPool = null;
    /**
     * Effect to sound ID, as returned by SoundPool.load.
     */
    public static SparseIntArray sSoundEffects = new SparseIntArray();
    /**
     * Effect to the stream ID of its last play; 0, the SparseIntArray default, means no stream has
     * been recorded.
     */
    public static SparseIntArray sSoundPlaylist = new SparseIntArray();

    public static void init(@NonNull Context context) {
        // Later calls return at once, so the sounds load only once per process.
        if (sSoundPool != null) return;

        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        sSoundPool = new SoundPool.Builder()
                .setAudioAttributes(attrs)
                .build();

        for (@CUEEffect int effect : EFFECTS) {
            @RawRes int resource = EFFECT_RESOURCES.get(effect);
            // load works in the background, so a play issued before loading ends may stay silent.
            int sound = sSoundPool.load(context, resource, 1);
            sSoundEffects.put(effect, sound);
        }
    }

    public static void play(@CUEEffect int effect, boolean repeat) {
        int sound = sSoundEffects.get(effect);
        int playing = sSoundPlaylist.get(effect);
        // Stopping the earlier stream keeps one instance per effect; stream IDs are positive.
        if (playing > 0) {
            sSoundPool.stop(playing);
        }
        // Plays at full volume on both channels with priority 1 and normal rate; loop -1 repeats
        // until stopped, and 0 plays once. A failed play returns 0, which is stored and then
        // skipped.
        playing = sSoundPool.play(sound, 1, 1, 1, repeat ? -1 : 0, 1);
        sSoundPlaylist.put(effect, playing);
    }

    public static void stop() {
        // Stream IDs stay recorded after stopping, and a later play of the same effect replaces
        // them.
        for (@CUEEffect int effect : EFFECTS) {
            int playing = sSoundPlaylist.get(effect);
            if (playing > 0) {
                sSoundPool.stop(playing);
            }
        }
    }
}
