/*
 * Shows one onboarding page explaining why a group of permissions is wanted, with a submit button
 * and, on optional pages, a skip button. newInstance stores the page's required flag, permission
 * array, position and page count as arguments. onViewCreated reads them back, chooses the
 * animation, background color and texts from the first permission name, and wires both buttons to
 * report the same array and position to an OnOnboardingPageSubmitListener. That listener is found
 * in onAttach and cleared in onDetach.
 */
package com.selrodor.live.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieAnimationView;
import com.selrodor.live.R;
import com.selrodor.live.utils.SupportFragmentUtils;
import com.selrodor.live.utils.cue.CUESettings;

import java.util.Arrays;

/**
 * A fragment to display information why it is important to accept the
 * permission.
 */
public class CUEOnboardingPageFragment extends Fragment {
    /**
     * Bundle keys shared by newInstance and onViewCreated; each value must be written and read
     * under the same constant.
     */
    public static final String ARG_REQUIRED = "arg:required";
    public static final String ARG_PERM = "arg:perm";
    public static final String ARG_POSITION = "arg:position";
    public static final String ARG_PAGES = "arg:pages";

    /**
     * Listener for {@link CUEOnboardingPageFragment}
     */
    public interface OnOnboardingPageSubmitListener {
        /**
         * Skip button clicked. It may be called on by optional permissions.
         *
         * @param permissions a non-null list of permissions.
         * @param position    a position of the page.
         */
        void onPageSkipClick(@NonNull String[] permissions, @IntRange(from = 0) int position);

        /**
         * Submit button clicked
         *
         * @param permissions a non-null list of permissions.
         * @param position    a position of the page.
         */
        void onPageSubmitClick(@NonNull String[] permissions, @IntRange(from = 0) int position);
    }

    /**
     * Generates a new instance of fragment
     *
     * @param page     info page object
     * @param position position of the page
     * @param size     number of pages (greater than position)
     * @return a new instance of {@link CUEOnboardingPageFragment}
     */
    public static CUEOnboardingPageFragment newInstance(@NonNull CUESettings.PermissionPage page, @IntRange(from = 0, to = 3) int position, @IntRange(from = 2, to = 4) int size) {
        // 8 is only a capacity hint; four values are put.
        final Bundle args = new Bundle(8);
        // Read back with a default of true, so a missing flag makes the page required.
        args.putBoolean(ARG_REQUIRED, page.required);
        args.putStringArray(ARG_PERM, page.permissions);
        // Passed back unchanged to the listener, which uses it to find the next pager page.
        args.putInt(ARG_POSITION, position);
        args.putInt(ARG_PAGES, size);

        final CUEOnboardingPageFragment fragment = new CUEOnboardingPageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Set in onAttach and reset to null in onDetach.
     */
    public OnOnboardingPageSubmitListener mListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mListener = SupportFragmentUtils.getListener(this, OnOnboardingPageSubmitListener.class);
    }

    @Override
    public void onDetach() {
        // Cleared before the base detach, so the fragment keeps no reference to its listener once
        // detached.
        mListener = null;
        super.onDetach();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.cue_fragment_onboarding_page, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Relies on the arguments set by newInstance.
        final Bundle args = getArguments();

        final String[] permissions = args.getStringArray(ARG_PERM);

        // A missing array fails here with a clear message instead of later inside the switch.
        if (permissions == null) {
            throw new IllegalArgumentException("arg:perm shouldn't be null");
        }

        // The same default as the flag's own meaning: without it the skip button stays untouched.
        final boolean required = args.getBoolean(ARG_REQUIRED, true);

        final LottieAnimationView image = view.findViewById(R.id.cue_onboarding_image);
        final TextView title = view.findViewById(R.id.cue_onboarding_title);
        final TextView description = view.findViewById(R.id.cue_onboarding_description);
        final Button submitButton = view.findViewById(R.id.cue_onboarding_submit);

        // Only the first permission picks the resources. For example, a page holding CAMERA and
        // WRITE_EXTERNAL_STORAGE gets the camera texts. An empty array throws when indexed here.
        switch (permissions[0]) {
            case android.Manifest.permission.RECORD_AUDIO:
                image.setAnimation(R.raw.cue_onboard_mic);
                image.setBackgroundResource(R.color.cue_onboarding_image_background_mic);
                title.setText(R.string.cue_onboarding_title_mic);
                description.setText(R.string.cue_onboarding_description_mic);
                submitButton.setText(R.string.cue_onboarding_submit_mic);
                break;
            case android.Manifest.permission.CAMERA:
            // Storage shares the camera resources, so either one first in the array gives the same
            // page.
            case android.Manifest.permission.WRITE_EXTERNAL_STORAGE:
                image.setAnimation(R.raw.cue_onboard_camera);
                image.setBackgroundResource(R.color.cue_onboarding_image_background_camera);
                title.setText(R.string.cue_onboarding_title_camera);
                description.setText(R.string.cue_onboarding_description_camera);
                submitButton.setText(R.string.cue_onboarding_submit_camera);
                break;
            // Matched literally; this name is not an Android permission string.
            case "event":
                image.setAnimation(R.raw.cue_onboard_event);
                image.setBackgroundResource(R.color.cue_onboarding_image_background_event);
                title.setText(R.string.cue_onboarding_title_event);
                description.setText(R.string.cue_onboarding_description_event);
                submitButton.setText(R.string.cue_onboarding_submit_event);
                break;
            default:
                // Any other first name ends here, so every page built by newInstance must start
                // with one of the names above.
                throw new IllegalArgumentException("Fail to find resources for permissions " + Arrays.toString(permissions));
        }

        // getInt gives 0 if the key is missing, which points to the first permission page.
        final int position = args.getInt(ARG_POSITION);
        // The click passes the same array instance and position read above.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onPageSubmitClick(permissions, position);
            }
        });

        final View skipButton = view.findViewById(R.id.cue_onboarding_skip);
        // Visibility is changed only for optional pages; a required page keeps the layout's own
        // visibility and gets no skip listener.
        if (!required) {
            skipButton.setVisibility(View.VISIBLE);
            skipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In this document the onboarding controller records these permissions as
                    // skipped and then moves to the next page.
                    mListener.onPageSkipClick(permissions, position);
                }
            });
        }
    }
}
