/*
 * Carries out single light-show cue actions on Android views and devices: vibration, image display
 * with view animations, background colour transitions and strobes, alpha fades, URL redirect
 * dialogs and timed MP3 playback. Image work first asks CUEResourcesUtils for a local resource id
 * and falls back to the image loader extension only when the id is 0. playMp3 makes the same split
 * between raw resources and files named by createFileNameFromURL. Colour work is handed to
 * ObjectAnimatorUtils, whose controller is then started on the view. Audio playback raises the
 * music stream volume through VolumeHandler and restores it when the player completes or fails,
 * and the @MainThread methods touch views or dialogs, so they run on the UI thread.
 */
package com.selrodor.live.utils.cue;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import androidx.annotation.ColorInt;
import androidx.annotation.FloatRange;
import androidx.annotation.IntRange;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;
import androidx.appcompat.app.AlertDialog;

import com.selrodor.live.extension.ImageHandlerExtKt;
import com.selrodor.live.model.lightshow.LightShow;
import com.selrodor.live.utils.AppExecutors;
import com.selrodor.live.utils.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Random;

/**
 * Utility class for interpreting and handling light show commands.
 */
public class LightShowUtils {
  public static final String TAG = "LightShowUtils";
  public static final int LIGHTSHOW_INVALID = -1;
  public static final int LIGHTSHOW_STROBE = 1;
  /**
   * Length in milliseconds of the single buzz produced by vibrate.
   */
  public static final int VIBRATION_DURATION = 500;
  public static final int LIGHTSHOW_VIBRATE = 3;
  public static final int LIGHTSHOW_TORCH_VIBRATE = 4;
  public static final int LIGHTSHOW_BACKGROUND_COLOR_TRANSITION = 5;
  public static final int LIGHTSHOW_SCREEN_STROBE = 6;
  public static final int LIGHTSHOW_BACKGROUND_FADE_IN = 7;
  public static final int LIGHTSHOW_BACKGROUND_FADE_OUT = 8;
  public static final int LIGHTSHOW_SET = 12;
  public static final int LIGHTSHOW_SET_IMAGE_GIF = 13;
  public static final int LIGHTSHOW_PREFETCH = 16;
  public static final int LIGHTSHOW_PREFETCH_IMAGE_GIF = 17;
  public static final int LIGHTSHOW_DOWNLOAD_AND_SET = 31;
  public static final int LIGHTSHOW_EXTENSION = 32;
  public static final int LIGHTSHOW_UPN = 33;
  public static final int LIGHTSHOW_STROBE_ONCE = 37;
  public static final int LIGHTSHOW_TORCH_ON_DURATION = 0;
  public static final int LIGHTSHOW_TORCH_ON = 35;
  public static final int LIGHTSHOW_TORCH_OFF = 36;
  public static final int LIGHTSHOW_END_STROBE = 38;
  public static final int LIGHTSHOW_OPEN_URL = 40;
  public static final int LIGHTSHOW_OPEN_URL_DIALOG = 42;
  public static final int LIGHTSHOW_PREFETCH_MP3 = 43;
  public static final int LIGHTSHOW_PLAY_MP3 = 44;
  public static final int LIGHTSHOW_SCORE = 45;

  public static final int LIVE_TORCH_ON = 50;
  public static final int LIVE_TORCH_OFF = 51;
  public static final int LIVE_STROBE_ON = 52;
  public static final int LIVE_TORCH_INTENSITY = 54;
  public static final int LIVE_STROBE_CYCLE_PERIOD = 55;
  public static final int LIVE_COLOR_TRANSITION_DELAY = 56;
  public static final int LIVE_COLOR_CYCLE = 57;
  /**
   * Matches any character that is not an ASCII letter; createFileNameFromURL deletes every match.
   */
  public static final String REGEX_CAPITAL_LOWERCASE_LETTERS = "[^a-zA-Z]";
  /**
   * Fallback stream volume fraction that getVolume returns when the requested fraction is outside
   * (0, 1].
   */
  public static final float DEFAULT_VOLUME = 0.8f;
  /**
   * Per-player gain kept at full, so the loudness heard is set by the music stream volume that
   * VolumeHandler changes.
   */
  public static final float PLAYER_VOLUME = 1f;

  @NonNull
  public static String createFileNameFromURL(@NonNull Context context, @NonNull String url) {
    String fileName = url.replaceAll(REGEX_CAPITAL_LOWERCASE_LETTERS, "").toLowerCase();
    return context.getFilesDir() + "/" + fileName;
  }

  /**
   * Invokes the device's vibration.
   */
  public static void vibrate(Context context) {
    // Does nothing when the service is missing or the device has no vibrator. API 26 and later
    // take a one-shot VibrationEffect at the default amplitude; older versions use the deprecated
    // duration-only call.
    Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    if (v != null && v.hasVibrator()) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        v.vibrate(VibrationEffect.createOneShot(VIBRATION_DURATION, VibrationEffect.DEFAULT_AMPLITUDE));
      } else {
        //noinspection deprecation
        v.vibrate(VIBRATION_DURATION);
      }
    }
  }

  /**
   * Sets the |ImageView| image, animating it when it is not a local resource.
   *
   * @param imageView      The view to animate.
   * @param url            The local or resource Gif location.
   * @param animation      The animation to set
   * @param isAnimationCue whether the view stays visible after the animation
   */
  @MainThread
  public static void setImageWithAnimation(@NonNull ImageView imageView,
      @NonNull String url,
      @Nullable Animation animation,
      boolean isAnimationCue) {
    // A non-zero id means the URL names a bundled resource, which is set directly with no
    // animation, and visibility is left as it is. Otherwise the URL goes to the remote loaders,
    // which animate only after a successful load.
    int resourceId = CUEResourcesUtils.parseLocalResId(imageView.getContext(), url);
    CUELogger.INSTANCE.d(TAG, "Set image: " + url, null);
    if (resourceId != 0) {
      imageView.setImageResource(resourceId);
    } else {
      setImageAnimation(imageView, url, animation, isAnimationCue);
    }
  }

  /**
   * Start animation listening.
   * Note: Sets the view visibility once the animation ends.
   *
   * @param isAnimationCue Whether the View is visible/invisible after the animation.
   */
  @MainThread
  public static void startAnimation(@NonNull View view,
      @Nullable Animation animation,
      boolean isAnimationCue) {
    // A null animation leaves both the view and its visibility as they are.
    if (animation == null) return;
    // Replaces any listener already set on this Animation object.
    animation.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation anim) {
      }

      @Override
      public void onAnimationEnd(Animation anim) {
        // After the animation ends the view is shown for an animation cue; otherwise it is made
        // invisible while still keeping its layout space.
        view.setVisibility(isAnimationCue ? View.VISIBLE : View.INVISIBLE);
      }

      @Override
      public void onAnimationRepeat(Animation anim) {
      }
    });
    view.startAnimation(animation);
  }

  /**
   * Starts the |ImageView| animation.
   *
   * @param imageView      the ImageView to animate
   * @param url            The local or resource Gif location.
   * @param animation      The animation to set
   * @param isAnimationCue whether the view stays visible after the animation
   */
  @MainThread
  public static void setImageAnimation(@NonNull ImageView imageView,
      @NonNull String url,
      @Nullable Animation animation,
      boolean isAnimationCue) {
    try {
      // Any URL containing .gif anywhere, not only as a suffix, goes to the GIF loader. Only
      // exceptions thrown while starting the load are caught here; a load that fails later reaches
      // the loader callback as success false.
      if (url.contains(".gif")) {
        loadGif(imageView, url, animation, isAnimationCue);
      } else {
        loadImage(imageView, url, animation, isAnimationCue);
      }
    } catch (Exception e) {
      CUELogger.INSTANCE.e(TAG, "Fail to animate image: " + url, e);
    }
  }

  @MainThread
  public static void loadImage(@NonNull ImageView imageView,
      @NonNull String url,
      @Nullable Animation animation,
      boolean isAnimationCue) {
    // The animation starts only when the loader reports success; on failure no animation runs and
    // the view's visibility is not changed.
    ImageHandlerExtKt.loadImage(imageView, url,
        (success) -> {
          if (success) {
            startAnimation(imageView, animation, isAnimationCue);
          }
          return null;
        });
  }

  @MainThread
  public static void loadGif(@NonNull ImageView imageView,
      @NonNull String url,
      @Nullable Animation animation,
      boolean isAnimationCue) {
    // Same success-gated flow as loadImage, using the GIF loader.
    ImageHandlerExtKt.loadGif(imageView, url,
        (success) -> {
          if (success) {
            startAnimation(imageView, animation, isAnimationCue);
          }
          return null;
        });
  }

  /**
   * Displays a redirect alert dialog.
   */
  @MainThread
  @Nullable public static AlertDialog
  presentURLRedirectAlert(@NonNull Context context,
      @NonNull Uri lightShowUrl,
      @NonNull LightShow lightShow) {
    // All three alert strings are required; if any is null, no dialog is shown and null is
    // returned. The positive button opens the URL with an ACTION_VIEW intent through the given
    // context, and the returned dialog is already showing.
    String dialogTitle = lightShow.getAlertTitle();
    String dialogContent = lightShow.getAlertBody();
    String dialogButtonTitle = lightShow.getAlertButtonTitle();
    if (dialogTitle != null && dialogContent != null && dialogButtonTitle != null) {
      return new AlertDialog.Builder(context)
          .setTitle(dialogTitle)
          .setMessage(dialogContent)
          .setPositiveButton(dialogButtonTitle, (dialog, which) -> {
            Intent i = new Intent(Intent.ACTION_VIEW, lightShowUrl);
            context.startActivity(i);
          })
          .show();
    }
    return null;
  }

  @SuppressLint("RestrictedApi")
  @MainThread
  public static void transitionBackgroundWithColor(@NonNull View view,
      @ColorInt int startColor,
      @NonNull ObjectAnimatorUtils.Animation animation,
      boolean isAnimationCue) {
    Drawable backgroundDrawable = view.getBackground();
    // A solid colour background already on the view replaces the startColor argument, so the
    // transition continues from what is on screen, and animation.start, when set, overrides both
    // inside ObjectAnimatorUtils.create. For example, with a red ColorDrawable background,
    // startColor blue and animation.start null, the fade begins from red.
    if (backgroundDrawable instanceof ColorDrawable) {
      startColor = ((ColorDrawable) backgroundDrawable).getColor();
    }
    CUELogger.INSTANCE.d(TAG, "set color from " + colorToHex(startColor) +
        " to " + colorToHex(animation.end) + " duration=" + animation.duration, null);
    ObjectAnimatorUtils.AnimatorController animator =
        ObjectAnimatorUtils.create(view, animation, startColor);
    // start also tags the view with this controller, so the cycle task of any earlier repeating
    // animator on the view stops scheduling legs.
    animator.start(view);
  }

  /**
   * Transitions the background through random colors picked from the specified
   * colors according to each corresponding weight. The transition repeats
   * until the specified duration elapses.
   *
   * @param view     the view to animate
   * @param duration the amount of time the screen strobe should repeat
   * @param cycle    the strobe cycle period (not used)
   * @param colors   the colors to display during the screen strobe transition
   * @param weights  the weights of each color transition
   */
  @MainThread
  public static void transitionScreenStrobe(View view,
      Long duration,
      Long cycle,
      int[] colors,
      float[] weights) {
    CUELogger.INSTANCE.d(TAG, "Screen Strobe, duration=" + duration, null);
    // Builds a repeating random-colour animator with 50 ms legs separated by 50 ms pauses, because
    // this create overload uses its duration argument as the pause between legs as well.
    ObjectAnimatorUtils.AnimatorController animator =
        ObjectAnimatorUtils.create(view, colors, weights, 50L, true);
    animator.start(view);
    // The handler posts to the main looper, so stopAt runs on the UI thread like the animator
    // itself.
    Handler handler = new Handler(Looper.getMainLooper());
    // The strobe stops at the next leg boundary after the duration elapses, once the current
    // colour equals one of the given colours. Without a duration it runs until another animation
    // takes the view.
    if (duration != null) handler.postDelayed(() -> animator.stopAt(colors), duration);
  }

  public static String colorToHex(@ColorInt int color) {
    // Masks off the alpha byte and prints the remaining 24 bits as six upper-case hex digits; for
    // example 0x80FF0000 gives #FF0000, so transparency is not shown.
    return String.format("#%06X", (0xFFFFFF & color));
  }

  /**
   * Starts the view fade-in or fade-out animation.
   */
  @MainThread
  public static void fadeBackgroundAlpha(@NonNull View view,
      @IntRange(from = 0) long duration,
      boolean isFadeIn) {
    // Fade-in animates alpha from 0 to 1 and fade-out from 1 to 0. With fill-after enabled the
    // view keeps the end alpha, so a faded-out view stays invisible until another animation
    // replaces this one, and a duration of 0 goes straight to the end value.
    Animation alphaAnimation = new AlphaAnimation(isFadeIn ? 0f : 1f, isFadeIn ? 1f : 0f);
    CUELogger.INSTANCE.d(TAG, "image fade-" + (isFadeIn ? "in" : "out") + " by " + duration + "ms", null);
    alphaAnimation.setDuration(duration);
    alphaAnimation.setFillAfter(true);
    alphaAnimation.setFillEnabled(true);
    view.startAnimation(alphaAnimation);
  }

  /**
   * Tries a bundled resource id first, then a file stored under the createFileNameFromURL name; an
   * empty string with no resource id returns null without playing. The fraction passes through
   * getVolume, so 0 or values above 1 become 0.8. A file-based player is returned while still
   * preparing, and startMediaPlayer may release it without playing when the cue is too late.
   */
  @Nullable
  public static MediaPlayer playMp3(@NonNull Context context,
      @NonNull String data,
      float volumePercents,
      long timeStart,
      long timeFinish) {
    int id = CUEResourcesUtils.parseLocalResId(context, data);
    float volume = getVolume(volumePercents);
    MediaPlayer player;
    if (id != 0) {
      player = playAudioFromResources(context, id, timeStart, timeFinish);
    } else if (!TextUtils.isEmpty(data)) {
      player = playAudioFromFileUrl(context, data, timeStart, timeFinish);
    } else {
      CUELogger.INSTANCE.w(TAG, "Play MP3 skipped: " + data, null);
      return null;
    }
    if (player != null) {
      // The music stream volume changes only once a player exists. The handler remembers the
      // previous level and restores it when playback completes or fails, and completion also
      // releases the player, so the returned reference is not usable after that.
      VolumeHandler volumeHandler = new VolumeHandler(context);
      volumeHandler.setVolume(volume);
      player.setOnCompletionListener((mediaPlayer) -> {
        volumeHandler.resetVolume();
        player.release();
      });
      player.setOnErrorListener((mediaPlayer, what, extra) -> {
        CUELogger.INSTANCE.w(TAG, "Fail to play track: " + data + " Error code=" + what + " Extra=" + extra, null);
        volumeHandler.resetVolume();
        // Returning false makes MediaPlayer go on to call the completion listener, which releases
        // the player and resets the volume again.
        return false;
      });
    }
    return player;
  }

  @Nullable
  public static MediaPlayer playAudioFromFileUrl(@NonNull Context context,
      @NonNull String data,
      long timeStart,
      long timeFinish) {
    FileInputStream is = null;
    MediaPlayer player = null;
    try {
      // A missing file is logged as not ready and nothing is played.
      String fileName = createFileNameFromURL(context, data);
      File file = new File(fileName);
      if (!file.exists()) {
        CUELogger.INSTANCE.w(TAG, "Fail to play track: " + data + " File is not ready", null);
        return null;
      }
      player = new MediaPlayer();
      is = new FileInputStream(file.getPath());
      // The player reads from the stream's descriptor; the stream itself is closed in the finally
      // block on every path, including the successful return.
      player.setDataSource(is.getFD());
      player.setVolume(PLAYER_VOLUME, PLAYER_VOLUME);
      // Playback starts from the prepared callback, so the lateness check in startMediaPlayer uses
      // the clock at the moment preparation finishes, not when this method was called.
      player.setOnPreparedListener((mp) -> {
        startMediaPlayer(mp, timeStart, timeFinish);
      });
      player.prepareAsync();
      return player;
    } catch (Exception e) {
      CUELogger.INSTANCE.w(TAG, "Fail to load media player: " + data, e);
      // A player created before the failure is released so its native resources are freed.
      if (player != null) player.release();
    } finally {
      IoUtils.close(is);
    }
    return null;
  }

  public static void startMediaPlayer(@NonNull MediaPlayer mediaPlayer, long timeStart, long timeFinish) {
    // Works out how late the cue is. A start time in the future, or lateness of up to 500 ms,
    // plays from the beginning with no wait, while larger lateness becomes the seek offset. For
    // example, timeStart 2000 ms in the past with timeFinish 60000 seeks to 2000 ms and starts;
    // lateness of 60000 or more releases the player instead.
    int playbackDelay = 0;
    long timeNow = System.currentTimeMillis();
    if (timeStart < timeNow) {
      playbackDelay = (int) (timeNow - timeStart);
      if (playbackDelay <= 500) {
        playbackDelay = 0;
      }
    }
    CUELogger.INSTANCE.i(TAG, "media playback started by " + playbackDelay + "ms", null);
    if (playbackDelay >= 0 && playbackDelay < timeFinish) {
      // On API 26 and later, SEEK_CLOSEST_SYNC seeks to the sync frame nearest the offset, which
      // may land slightly before or after it.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        mediaPlayer.seekTo(playbackDelay, MediaPlayer.SEEK_CLOSEST_SYNC);
      } else {
        mediaPlayer.seekTo(playbackDelay);
      }
      mediaPlayer.start();
    } else {
      // A player that never starts never completes, so it is released here.
      mediaPlayer.release();
    }
  }

  @Nullable
  public static MediaPlayer playAudioFromResources(@NonNull Context context,
      @RawRes int resourceId,
      long timeStart,
      long timeFinish) {
    try {
      // MediaPlayer.create returns null when the resource cannot be played; setVolume then throws,
      // and the catch logs it and returns null.
      MediaPlayer player = MediaPlayer.create(context, resourceId);
      player.setVolume(PLAYER_VOLUME, PLAYER_VOLUME);
      // MediaPlayer.create() returns an already prepared player
      startMediaPlayer(player, timeStart, timeFinish);
      return player;
    } catch (Exception e) {
      CUELogger.INSTANCE.w(TAG, "Fail to load media player: " + resourceId, e);
    }
    return null;
  }

  /**
   * Picks one of the first three colours from a single random draw r in [0, 1); weights[0] is
   * never read, and both arrays must hold at least three entries. With weights {_, 0.2, 0.3}, r
   * below 0.2 gives colors[1], r below 0.5 gives colors[2] and anything else gives colors[0]. A
   * transparent colors[2] drops its band, and both weights zero always returns colors[0]. Seeding
   * with the current time means calls within the same millisecond return the same colour.
   */
  public static int getNextColor(@NonNull int[] colors, @NonNull float[] weights) {
    Random random = new Random(System.currentTimeMillis());
    float colorWeight = random.nextFloat();
    float weight1 = weights[1];
    float weight2 = weights[2];
    int mainColor = colors[0];
    if (weight1 == 0f && weight2 == 0f) return mainColor;
    int color1 = colors[1];
    int color2 = colors[2];
    if (color2 == Color.TRANSPARENT) {
      return (weight1 != 0f && colorWeight < weight1) ? color1 : mainColor;
    } else {
      if (colorWeight < (weight1 + weight2)) {
        return (colorWeight < weight1) ? color1 : color2;
      }
      return mainColor;
    }
  }

  @MainThread
  public static void backgroundColorTransition(@NonNull View view,
      @NonNull ObjectAnimatorUtils.Animation animation,
      @ColorInt int startColor,
      boolean hasExtendedLiveShow) {
    // Forwards hasExtendedLiveShow as the isAnimationCue argument.
    transitionBackgroundWithColor(view, startColor, animation, hasExtendedLiveShow);
  }

  @MainThread
  public static void screenStrobeTransition(@NonNull View view,
      @Nullable Long duration,
      @Nullable Long cycle,
      int[] colors,
      float[] weights) {
    transitionScreenStrobe(view, duration, cycle, colors, weights);
  }

  @MainThread
  public static void prefetchImage(@NonNull Context context, @NonNull String url) {
    // Bundled resources need no download, so only non-resource URLs are handed to the image loader
    // on the network executor; a failure there is logged with the URL and otherwise ignored.
    int resId = CUEResourcesUtils.parseLocalResId(context, url);
    if (resId != 0) return;
    AppExecutors.getInstance().networkIO().execute(() -> {
      try {
        ImageHandlerExtKt.prefetch(context, url, null);
      } catch (Exception e) {
        CUELogger.INSTANCE.e(TAG, "Fail to parse url: " + url, null);
      }
    });
  }

  @FloatRange(from = 0, to = 1)
  public static float getVolume(float volumePercents) {
    // Keeps fractions in (0, 1] and replaces anything else with DEFAULT_VOLUME; 0.5 stays 0.5,
    // while 0, negatives, 1.5 and NaN become 0.8.
    return (volumePercents > 0 && volumePercents <= 1) ?
        volumePercents : DEFAULT_VOLUME;
  }

  /**
   * Saves the music stream level before changing it and writes it back afterwards, with one
   * instance per playback. It holds the application context rather than the caller's.
   */
  public static class VolumeHandler {
    @NonNull
    public final Context mContext;
    /**
     * -1 means nothing has been saved yet, so resetVolume does nothing until setVolume has run.
     */
    public int mPreviousVolume = -1;

    public VolumeHandler(@NonNull Context context) {
      mContext = context.getApplicationContext();
    }

    public void setVolume(@FloatRange(from = 0, to = 1) float volumePercents) {
      // Stores the value returned by VolumeUtils.setVolumePercents, which resetVolume later writes
      // back as the stream level.
      mPreviousVolume = VolumeUtils.setVolumePercents(mContext,
          AudioManager.STREAM_MUSIC, volumePercents);
      CUELogger.INSTANCE.i(TAG, "Volume saved: " + mPreviousVolume, null);
    }

    public void resetVolume() {
      // After an error followed by completion this runs twice, writing the same saved level both
      // times.
      if (mPreviousVolume != -1) {
        CUELogger.INSTANCE.i(TAG, "Reset volume: " + mPreviousVolume, null);
        VolumeUtils.setVolume(mContext, AudioManager.STREAM_MUSIC, mPreviousVolume);
      }
    }
  }

  /**
   * Source-retention marker annotation with no members; it is not kept in class files.
   */
  @Retention(RetentionPolicy.SOURCE)
  public @interface FlashType {
  }
}
