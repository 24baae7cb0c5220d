/*
 * Hosts the SDK's screens in one child container and routes between them. onCreate initialises the
 * SDK from the launch intent and starts loading event data. onViewCreated subscribes to data
 * updates and to heard tones. onStart picks the first screen once per fresh start. Both view
 * models are scoped to the activity, so they outlive this fragment's view; the tone view model is
 * built with the data view model. Each tone is switched to its screen by type and may lead to a
 * review request.
 */
package com.selrodor.live;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.selrodor.live.fragments.CUELightShowFragment;
import com.selrodor.live.fragments.CUEOnboardingFragment;
import com.selrodor.live.fragments.CUETriviaInstructionsFragment;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUETone;
import com.selrodor.live.repository.CUEReviewController;
import com.selrodor.live.utils.cue.CUELogger;
import com.selrodor.live.utils.cue.CUESettings;
import com.selrodor.live.viewmodel.CUEDataUpdateLiveData;
import com.selrodor.live.viewmodel.CUEDataViewModel;
import com.selrodor.live.viewmodel.CUEToneViewModel;
import com.selrodor.live.viewmodel.CUEViewModelFactory;

/**
 * The container of CUEActivity's screens. It starts the SDK with the activity's extras, loads the
 * event data, shows the onboarding until the permissions are settled, and opens the screen that
 * each heard tone's service needs.
 */
public class CUEFragment extends Fragment implements CUEPermissionController {

    private static final String TAG = "CUEFragment";

    private CUEDataViewModel mDataViewModel;
    private CUEToneViewModel mToneViewModel;
    private CUEReviewController mReviewController;
    /**
     * The last tone acted on, compared by identity, so that LiveData handing the same object to a
     * recreated view's observer changes nothing.
     */
    @Nullable
    private CUETone mHandledTone;
    /**
     * Set only on a fresh start. After a restore, the child fragment manager already holds the
     * screen that was showing.
     */
    private boolean mShowFirstScreen;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing extras mean no API key and privacy off.
        final Bundle extras = requireActivity().getIntent().getExtras();
        final String apiKey = extras != null ? extras.getString(CUEActivity.EXTRA_CUE_API_KEY) : null;
        final boolean privacy = extras != null && extras.getBoolean(CUEActivity.EXTRA_CUE_PRIVACY, false);
        // Runs before the view models are fetched, on every creation including recreation.
        CUEInit.initialize(requireContext().getApplicationContext(), apiKey, privacy);

        mReviewController = new CUEReviewController(requireContext());
        mDataViewModel = ViewModelProviders.of(requireActivity()).get(CUEDataViewModel.class);
        // The factory hands the data view model to the tone view model, so both work on the same
        // activity-scoped data.
        mToneViewModel = ViewModelProviders.of(requireActivity(), new CUEViewModelFactory(mDataViewModel))
                .get(CUEToneViewModel.class);
        // The first load passes false; the update observer in onViewCreated passes true.
        mDataViewModel.loadData(false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.cue_fragment_main, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // New data announced by the update worker is loaded again.
        new CUEDataUpdateLiveData(requireContext()).observe(getViewLifecycleOwner(), update -> mDataViewModel.loadData(true));
        // Observing with the view's lifecycle means a recreated view receives the current tone
        // again, and onTone skips it.
        mToneViewModel.getTrigger().observe(getViewLifecycleOwner(), this::onTone);
        mShowFirstScreen = savedInstanceState == null;
    }

    /**
     * The first screen is chosen once the activity has made this container, which it does while
     * its layout inflates.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Cleared before the switch, so that a later onStart, for example after returning from
        // another app, keeps the current screen.
        if (mShowFirstScreen) {
            mShowFirstScreen = false;
            final CUESettings settings = CUESettings.get(requireContext());
            // Both flags must be set; otherwise onboarding runs, and its host is told through
            // onPermissionsAccepted once it is done.
            if (settings.isPermissionAccepted() && settings.isTermsAccepted()) {
                onPermissionsAccepted();
            } else {
                switchFragment(CUEOnboardingFragment.newInstance());
            }
        }
    }

    @Override
    public void onPermissionsAccepted() {
        // Terms are marked as accepted on both paths, including the onStart path where they
        // already were.
        CUESettings.get(requireContext()).setTermsAccepted();
        // Inside CUEActivity, the activity chooses the home screen; in any other host, the light
        // show screen is shown directly.
        if (getActivity() instanceof CUEActivity) {
            ((CUEActivity) getActivity()).showHomeForCurrentVersion();
        } else {
            switchFragment(CUELightShowFragment.newInstance());
        }

        final Bundle extras = requireActivity().getIntent().getExtras();
        final String trigger = extras != null ? extras.getString(CUEActivity.EXTRA_CUE_TRIGGER) : null;
        // A trigger passed in the launch intent is processed only after the first screen has been
        // chosen.
        if (trigger != null) {
            mToneViewModel.processTone(trigger);
        }
    }

    public void switchFragment(@NonNull Fragment fragment) {
        // commitAllowingStateLoss lets a switch made after onSaveInstanceState go through instead
        // of throwing; such a switch may be missing after a restore.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.cue_fragment_container, fragment)
                .commitAllowingStateLoss();
    }

    /**
     * Whether the activity was started with its drawer enabled.
     */
    public boolean isNavigationEnabled() {
        final Bundle extras = requireActivity().getIntent().getExtras();
        return extras != null && extras.getBoolean(CUEActivity.EXTRA_CUE_ENABLE_NAVIGATION_MENU, false);
    }

    /**
     * Light shows and live controllers play on the light show screen, trivia games get their rules
     * screen. A tone is handled once, also when the view is made again.
     */
    private void onTone(@Nullable CUETone tone) {
        // Identity check: the same object seen again is ignored, while an equal but newly made
        // tone is handled.
        if (tone == null || tone == mHandledTone) {
            return;
        }
        mHandledTone = tone;

        final Fragment current = getChildFragmentManager().findFragmentById(R.id.cue_fragment_container);
        switch (tone.getType()) {
            case 2:
            case 5:
                // An existing light show screen is kept rather than replaced, so a new tone of
                // these types does not restart it.
                if (!(current instanceof CUELightShowFragment)) {
                    switchFragment(CUELightShowFragment.newInstance());
                }
                break;
            case 4:
                // A trivia tone always replaces the current screen, and the tone is passed along
                // as an argument.
                switchFragment(CUETriviaInstructionsFragment.newInstance(tone));
                break;
            default:
                CUELogger.INSTANCE.w(TAG, "No screen for tone " + tone.getTrigger() + " of type " + tone.getType(), null);
                // Unknown types return before the review check, so they never lead to a review
                // request.
                return;
        }

        final CUEData data = mDataViewModel.getCueData().getValue();
        // There is no review request before the event data has loaded, nor for demo tones;
        // askReview decides from the tone type and the data.
        if (data != null && !tone.isDemo() && mReviewController.askReview(tone.getType(), data)) {
            mReviewController.request(requireActivity(), tone.getType());
        }
    }
}
