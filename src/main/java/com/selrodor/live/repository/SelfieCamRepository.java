/*
 * Runs selfie cam photo work on the disk executor and reports each result once through a
 * SingleLiveEvent. savePhoto stores raw camera bytes with their rotation. preparePicture passes a
 * photo, an optional filter, the rotation and a 4:5 aspect ratio to SelfieCamUtils. share hands
 * back a forwarding URL after a fixed wait.
 */
package com.selrodor.live.repository;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.lifecycle.LiveData;

import com.selrodor.live.utils.AppExecutors;
import com.selrodor.live.utils.cue.SelfieCamUtils;
import com.selrodor.live.viewmodel.base.SingleLiveEvent;

public class SelfieCamRepository {

	/**
	 * Wait in milliseconds before share posts a non-null forwarding URL.
	 */
	public static final int FORWARD_TO_DELAY = 5000;

	/**
	 * Width and height ratio passed to SelfieCamUtils.preparePicture.
	 */
	public static final int CAMERA_ASPECT_RATION_WIDTH = 4;
	public static final int CAMERA_ASPECT_RATION_HEIGHT = 5;

	public final Context mContext;

	public SelfieCamRepository(@NonNull Context context) {
		// Unlike DemoRepository, this keeps the context it is given rather than its application
		// context.
		mContext = context;
	}

	public LiveData<SelfieCamUtils.Image> savePhoto(@NonNull final PhotoBundle bundle) {
		final SingleLiveEvent<SelfieCamUtils.Image> result = new SingleLiveEvent<>();

		// Whatever SelfieCamUtils.savePhoto returns is posted as is, null included.
		AppExecutors.getInstance().diskIO().execute(() ->
			result.postValue(SelfieCamUtils.savePhoto(mContext, bundle.data, bundle.rotation, true))
		);

		return result;
	}

	public LiveData<Pair<String, Uri>> preparePicture(@NonNull final PictureBundle bundle) {
		final SingleLiveEvent<Pair<String, Uri>> result = new SingleLiveEvent<>();

		AppExecutors.getInstance().diskIO().execute(() -> {
			final Uri uri = SelfieCamUtils.preparePicture(mContext, bundle.photo, bundle.filter,
				bundle.rotation, CAMERA_ASPECT_RATION_WIDTH, CAMERA_ASPECT_RATION_HEIGHT);

			// When no Uri comes back, nothing is posted and observers get no value for this call.
			// On success, the caller's type string is paired with the Uri.
			if (uri != null)
				result.postValue(new Pair<>(bundle.type, uri));
		});

		return result;
	}

	public LiveData<String> share(@Nullable final String forwardingUrl) {
		final SingleLiveEvent<String> result = new SingleLiveEvent<>();

		// A null URL is posted at once. A real URL is posted on the main looper after 5000 ms.
		if (forwardingUrl == null) {
			result.postValue(null);
		} else {
			new Handler(Looper.getMainLooper()).postDelayed(() -> result.postValue(forwardingUrl), FORWARD_TO_DELAY);
		}

		return result;
	}

	@SuppressWarnings("WeakerAccess")
	public static class PhotoBundle {

		@NonNull
		public final byte[] data;

		public final int rotation;

		public PhotoBundle(@NonNull byte[] data, int rotation) {
			this.data = data;
			this.rotation = rotation;
		}
	}

	/**
	 * Input for preparePicture. The type string comes back unchanged in the posted pair, and a
	 * null filter is passed on as null.
	 */
	@SuppressWarnings("WeakerAccess")
	public static class PictureBundle {

		@NonNull
		public final String type;

		@NonNull
		public final Uri photo;

		@Nullable
		public final String filter;

		public final int rotation;

		public PictureBundle(@NonNull String type, @NonNull Uri photo, @Nullable String filter, int rotation) {
			this.type = type;
			this.photo = photo;
			this.filter = filter;
			this.rotation = rotation;
		}
	}
}
