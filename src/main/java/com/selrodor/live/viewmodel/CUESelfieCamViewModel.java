/*
 * Drives the selfie camera flow through SelfieCamRepository: saving captured bytes as an image,
 * preparing a picture from a photo uri with an optional filter, and sharing a path. Each step sets
 * a request MutableLiveData that switchMap turns into the repository's LiveData, exposed by
 * getPhoto, getPicture and getShare. Sending to the video board instead calls CUEShareWorkerUtils
 * directly and returns nothing.
 */
package com.selrodor.live.viewmodel;

import android.app.Application;
import android.net.Uri;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import com.selrodor.live.repository.SelfieCamRepository;
import com.selrodor.live.utils.cue.CUEShareWorkerUtils;
import com.selrodor.live.utils.cue.SelfieCamUtils;

import kotlin.jvm.functions.Function1;

public class CUESelfieCamViewModel extends AndroidViewModel {
    @NonNull
    public final MutableLiveData<SelfieCamRepository.PhotoBundle> mPhotoRequest = new MutableLiveData<>();

    /**
     * All three switchMap functions read mSelfieCamRepository, which is set in the constructor
     * before any request can be posted.
     */
    @NonNull
    public final LiveData<SelfieCamUtils.Image> mPhotoResponse = Transformations.switchMap(
            mPhotoRequest,
            new Function1<SelfieCamRepository.PhotoBundle, LiveData<SelfieCamUtils.Image>>() {
                @Override
                public LiveData<SelfieCamUtils.Image> invoke(SelfieCamRepository.PhotoBundle input) {
                    return mSelfieCamRepository.savePhoto(input);
                }
            }
    );

    @NonNull
    public final MutableLiveData<SelfieCamRepository.PictureBundle> mPictureRequest = new MutableLiveData<>();

    @NonNull
    public final LiveData<Pair<String, Uri>> mPictureResponse = Transformations.switchMap(
            mPictureRequest,
            new Function1<SelfieCamRepository.PictureBundle, LiveData<Pair<String, Uri>>>() {
                @Override
                public LiveData<Pair<String, Uri>> invoke(SelfieCamRepository.PictureBundle input) {
                    // The result pairs a string with a uri for the prepared picture.
                    return mSelfieCamRepository.preparePicture(input);
                }
            }
    );

    @NonNull
    public final MutableLiveData<String> mShareRequest = new MutableLiveData<>();
    @NonNull
    public final LiveData<String> mShareResponse = Transformations.switchMap(
            mShareRequest,
            new Function1<String, LiveData<String>>() {
                @Override
                public LiveData<String> invoke(@Nullable String input) {
                    // A null path is passed on to the repository unchanged.
                    return mSelfieCamRepository.share(input);
                }
            }
    );

    @NonNull
    public SelfieCamRepository mSelfieCamRepository;

    public CUESelfieCamViewModel(@NonNull Application application) {
        super(application);
        mSelfieCamRepository = new SelfieCamRepository(application);
    }

    @MainThread
    public void savePicture(@NonNull byte[] data, int rotation) {
        // The raw bytes and rotation go to the repository as given; a new photo replaces the
        // previous request.
        mPhotoRequest.setValue(new SelfieCamRepository.PhotoBundle(data, rotation));
    }

    @MainThread
    public void preparePicture(@NonNull String type, @NonNull Uri photoUri, @Nullable String filter) {
        // The last bundle argument is always 0 from this method.
        mPictureRequest.setValue(new SelfieCamRepository.PictureBundle(type, photoUri, filter, 0));
    }

    @MainThread
    public void share(@Nullable String path) {
        mShareRequest.setValue(path);
    }

    @MainThread
    public void sendToVideoBoard(int serviceId, @NonNull Uri photoUri) {
        // Bypasses LiveData: the work is handed off at once and no result can be observed through
        // this view model.
        CUEShareWorkerUtils.share(getApplication(), serviceId, photoUri);
    }

    @NonNull
    public LiveData<SelfieCamUtils.Image> getPhoto() {
        return mPhotoResponse;
    }

    @NonNull
    public LiveData<Pair<String, Uri>> getPicture() {
        return mPictureResponse;
    }

    @NonNull
    public LiveData<String> getShare() {
        return mShareResponse;
    }
}
