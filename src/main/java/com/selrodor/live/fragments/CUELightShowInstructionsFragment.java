/*
 * Only inflates the instructions layout, reports itself shown under that layout's id on each
 * start, and answers true to onBackPressedPopToLightShow.
 */
package com.selrodor.live.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selrodor.live.R;

/**
 * How the light show works: the event data's instructions, shown by
 * {@link com.selrodor.live.view.CUEInstructionsView}.
 */
@Keep
public class CUELightShowInstructionsFragment extends CUEDataFragment {
    /**
     * @return a new instance of the fragment.
     */
    @Keep
    public static CUELightShowInstructionsFragment newInstance() {
        return new CUELightShowInstructionsFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.cue_fragment_light_show_instructions, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The id passed is this layout's id, where the drawer screens pass nav ids.
        notifyFragmentShown(R.id.cue_fragment_light_show_instructions);
    }

    @Override
    public int getTitle() {
        return R.string.fragment_title_light_show_instructions;
    }

    @Override
    public boolean onBackPressedPopToLightShow() {
        // True here, while the Live screen itself answers false.
        return true;
    }
}
