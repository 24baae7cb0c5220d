/*
 * Shows three demo cards whose images follow the event data, and turns a tap into a demo tone. A
 * tap stores the demo type and asks CUEDemoViewModel to prepare a trigger from the current data.
 * The view model's trigger LiveData then calls playDemo, which logs an analytics event chosen by
 * the stored type and hands the trigger to the activity-wide CUEToneViewModel. mDemoType is the
 * only state linking the tap to the later callback, so it is set before prepareDemoBundle is
 * called.
 */
package com.selrodor.live.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;

import com.selrodor.live.R;
import com.selrodor.live.analytics.CUEAnalytics;
import com.selrodor.live.analytics.CUEAnalyticsEvent;
import com.selrodor.live.extension.ImageHandlerExtKt;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.viewmodel.CUEDemoViewModel;
import com.selrodor.live.viewmodel.CUEToneViewModel;
import com.selrodor.live.viewmodel.CUEViewModelFactory;

/**
 * The demos that DemoRepository knows: a chosen demo's trigger is prepared, then played as a demo
 * tone, which CUEFragment shows on the screen of its service.
 */
public class CUEDemoListFragment extends CUEDataFragment {

    public static CUEDemoListFragment newInstance() {
        return new CUEDemoListFragment();
    }

    private CUEDemoViewModel mDemoViewModel;
    private CUEToneViewModel mToneViewModel;
    // Service type of the chosen demo: 2 light show, 3 selfie cam, 4 trivia.
    private int mDemoType;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.cue_fragment_demo_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This view model is scoped to this fragment, while the tone view model below is scoped to
        // the activity, so the Live screen, which observes that same tone view model, sees what
        // this screen processes.
        mDemoViewModel = ViewModelProviders.of(this).get(CUEDemoViewModel.class);
        mToneViewModel = ViewModelProviders.of(requireActivity(), new CUEViewModelFactory(getDataViewModel()))
                .get(CUEToneViewModel.class);
        // It is observed with the view's lifecycle owner, so a recreated view subscribes again
        // without stacking callbacks.
        mDemoViewModel.getDemoTrigger().observe(getViewLifecycleOwner(), this::playDemo);

        // The numbers passed here are the same types that playDemo maps back to analytics events.
        view.findViewById(R.id.cue_demo_light_show).setOnClickListener(v -> prepareDemo(2));
        view.findViewById(R.id.cue_demo_selfie_cam).setOnClickListener(v -> prepareDemo(3));
        view.findViewById(R.id.cue_demo_trivia).setOnClickListener(v -> prepareDemo(4));
    }

    @Override
    public void onStart() {
        super.onStart();
        notifyFragmentShown(R.id.nav_demo);
    }

    @Override
    public void onCUEDataUpdate(@NonNull CUEData cueData) {
        // Each data update reloads all three card images, with each URL passed on exactly as the
        // data holds it.
        final View view = requireView();
        ImageHandlerExtKt.loadImage(view.findViewById(R.id.cue_demo_light_show_image), cueData.getDemoTriggerLightShowUrl(), null);
        ImageHandlerExtKt.loadImage(view.findViewById(R.id.cue_demo_selfie_cam_image), cueData.getDemoTriggerSelfieCamUrl(), null);
        ImageHandlerExtKt.loadImage(view.findViewById(R.id.cue_demo_trivia_image), cueData.getDemoTriggerTriviaUrl(), null);
    }

    @Override
    public int getTitle() {
        return R.string.fragment_title_demo;
    }

    private void prepareDemo(int type) {
        final CUEData cueData = getDataViewModel().getCueData().getValue();
        // Without loaded data there is nothing to build a demo from, so the tap is ignored and
        // mDemoType keeps its earlier value.
        if (cueData == null) {
            return;
        }
        mDemoType = type;
        mDemoViewModel.prepareDemoBundle(cueData, type);
    }

    private void playDemo(@Nullable String trigger) {
        if (trigger == null) {
            return;
        }
        // Any type other than 4 or 3 is logged as a light show, so both type 2 and the initial 0
        // give EVENT_DEMO_LIGHT_SHOW.
        final String event = mDemoType == 4 ? CUEAnalyticsEvent.EVENT_DEMO_TRIVIA
                : mDemoType == 3 ? CUEAnalyticsEvent.EVENT_DEMO_SELFIE_CAM
                : CUEAnalyticsEvent.EVENT_DEMO_LIGHT_SHOW;
        CUEAnalytics.logEvent(requireContext(), new CUEAnalyticsEvent.Builder(event)
                .addParam(CUEAnalyticsEvent.PARAMETER_TITLE_TRIGGER, trigger)
                .build());
        // The trigger reaches the shared tone view model only after the event is logged; a null
        // trigger has already returned without logging.
        mToneViewModel.processTone(trigger);
    }
}
