/*
 * Shows the onboarding invitation page, whose description text has tappable links shown without
 * underlines. A click on its submit button is forwarded to an OnInvitationSubmitListener found
 * from the fragment through SupportFragmentUtils. The listener is held only between onAttach and
 * onDetach.
 */
package com.selrodor.live.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.selrodor.live.R;
import com.selrodor.live.utils.SupportFragmentUtils;
import com.selrodor.live.utils.ViewUtils;

/**
 * An invitation page provide brief information about CUE Live and call
 * to action.
 */
@Keep
public class CUEInvitationFragment extends Fragment {
    /**
     * @return a new instance of the fragment
     */
    @Keep
    public static CUEInvitationFragment newInstance() {
        return new CUEInvitationFragment();
    }

    /**
     * Listener for {@link CUEInvitationFragment}.
     */
    public interface OnInvitationSubmitListener {
        /**
         * Submit button was clicked
         */
        void onInvitationSubmitClick();
    }

    /**
     * Set in onAttach and reset to null in onDetach.
     */
    private OnInvitationSubmitListener mListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mListener = SupportFragmentUtils.getListener(this, OnInvitationSubmitListener.class);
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
        return inflater.inflate(R.layout.cue_fragment_onboarding_invitation, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // prepare TextView
        final TextView textView = view.findViewById(R.id.cue_onboarding_invitation_description);
        // LinkMovementMethod lets link spans in the text react to taps; without it the links would
        // show but not open.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        ViewUtils.stripUnderlines(textView);

        final View submitButton = view.findViewById(R.id.cue_onboarding_invitation_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the listener stored at attach time.
                mListener.onInvitationSubmitClick();
            }
        });
    }
}
