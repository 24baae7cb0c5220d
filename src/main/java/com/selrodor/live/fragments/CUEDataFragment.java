/*
 * Gives every screen in CUEFragment the same plumbing. Each resumed screen rewrites the shared
 * action bar from its own title, and event data from the activity-scoped CUEDataViewModel arrives
 * through onCUEDataUpdate. Navigation goes through the parent CUEFragment. Subclasses override
 * getTitle, onCUEDataUpdate, prepareActionBar and onBackPressedPopToLightShow; the other methods
 * are called by the screens themselves or by their host.
 */
package com.selrodor.live.fragments;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.selrodor.live.CUEActivityListener;
import com.selrodor.live.CUEFragment;
import com.selrodor.live.R;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.utils.SupportFragmentUtils;
import com.selrodor.live.viewmodel.CUEDataViewModel;

/**
 * Base of the screens shown in {@link CUEFragment}: sets up the action bar, hands on every new
 * event data and handles Back.
 */
public abstract class CUEDataFragment extends Fragment {

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Observing with the view lifecycle stops delivery when the view is destroyed and hands
        // the current value to a newly made view. Null values are dropped.
        getDataViewModel().getCueData().observe(getViewLifecycleOwner(), data -> {
            if (data != null) {
                onCUEDataUpdate(data);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redone on every resume because all screens share one action bar, so the screen resumed
        // last sets it.
        if (getActivity() instanceof AppCompatActivity) {
            final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                prepareActionBar(actionBar);
            }
        }
    }

    /**
     * The title of {@link #getTitle()} and, with the drawer enabled, its icon; screens may change
     * both.
     */
    public void prepareActionBar(@NonNull ActionBar actionBar) {
        final int title = getTitle();
        // A title of 0 means no title and is shown as an empty string, so the previous screen's
        // title does not stay.
        actionBar.setTitle(title != 0 ? getString(title) : "");
        final Fragment parent = getParentFragment();
        // The up button shows only when this screen is hosted directly by a CUEFragment whose
        // activity enabled navigation; its icon is always the menu drawable.
        actionBar.setDisplayHomeAsUpEnabled(parent instanceof CUEFragment && ((CUEFragment) parent).isNavigationEnabled());
        actionBar.setHomeAsUpIndicator(R.drawable.cue_menu_dark);
    }

    @StringRes
    public int getTitle() {
        return 0;
    }

    /**
     * Called with every non-null event data while the view exists.
     */
    public void onCUEDataUpdate(@NonNull CUEData cueData) {
    }

    /**
     * True when Back returns to the light show; false leaves Back to the activity.
     */
    public boolean onBackPressedPopToLightShow() {
        return true;
    }

    /**
     * Marks the drawer item of this screen as the current one.
     */
    public void notifyFragmentShown(@Nullable @IdRes Integer navRes) {
        // The listener is looked up through SupportFragmentUtils; when none is found, the call
        // does nothing.
        final CUEActivityListener listener = SupportFragmentUtils.getListener(this, CUEActivityListener.class);
        if (listener != null) {
            listener.onNavigationFragmentShown(navRes);
        }
    }

    /**
     * Shows the light show screen in place of this one.
     */
    public void popToLightShow() {
        final Fragment parent = getParentFragment();
        // Outside a CUEFragment, nothing is switched.
        if (parent instanceof CUEFragment) {
            ((CUEFragment) parent).switchFragment(CUELightShowFragment.newInstance());
        }
    }

    @NonNull
    public CUEDataViewModel getDataViewModel() {
        // Returns the same activity-scoped instance that CUEFragment created, so every screen sees
        // the same data.
        return ViewModelProviders.of(requireActivity()).get(CUEDataViewModel.class);
    }
}
