/*
 * Turns demo requests into a demo trigger string: prepareDemoBundle posts a bundle to mRequest,
 * and switchMap hands each new bundle to the repository and exposes the LiveData it returns
 * through getDemoTrigger.
 */
package com.selrodor.live.viewmodel;

import android.app.Application;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import com.selrodor.live.model.CUEData;
import com.selrodor.live.repository.DemoRepository;

import kotlin.jvm.functions.Function1;

public class CUEDemoViewModel extends AndroidViewModel {
    @NonNull
    public final MutableLiveData<DemoRepository.DemoTriggerBundle> mRequest = new MutableLiveData<>();
    /**
     * The function runs only when mRequest changes, which is after the constructor has set
     * mDemoRepository; a newer request replaces the previous repository LiveData as the source.
     */
    @NonNull
    public final LiveData<String> mResponse = Transformations.switchMap(
            mRequest,
            new Function1<DemoRepository.DemoTriggerBundle, LiveData<String>>() {
                @Override
                public LiveData<String> invoke(DemoRepository.DemoTriggerBundle input) {
                    return mDemoRepository.prepareDemoBundle(input);
                }
            }
    );

    @NonNull
    public DemoRepository mDemoRepository;

    public CUEDemoViewModel(@NonNull Application application) {
        super(application);
        mDemoRepository = new DemoRepository(application);
    }

    @MainThread
    public void prepareDemoBundle(@NonNull CUEData cueData, int attempts) {
        mRequest.setValue(new DemoRepository.DemoTriggerBundle(cueData, attempts));
    }

    @NonNull
    public LiveData<String> getDemoTrigger() {
        return mResponse;
    }
}
