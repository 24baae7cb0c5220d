package com.selrodor.live.fragments;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IntRange;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.selrodor.live.CUEPermissionController;
import com.selrodor.live.R;
import com.selrodor.live.utils.SupportFragmentUtils;
import com.selrodor.live.utils.cue.CUESettings;

/**
 * A controller fragment to manege onboarding process. Decide what pages are inserted
 * and manages page transitions.
 */
@Keep
public class CUEOnboardingFragment extends Fragment implements CUEOnboardingPageFragment.OnOnboardingPageSubmitListener,
        CUEInvitationFragment.OnInvitationSubmitListener {
    /**
     * @return a new instance of the fragment.
     */
    @Keep
    public static CUEOnboardingFragment newInstance() {
        return new CUEOnboardingFragment();
    }

    private ViewPager mViewPager;
    private CUEPermissionController mListener;
    private PagerAdapter mPageAdapter;
    private CUESettings mSettings;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mListener = SupportFragmentUtils.getListener(this, CUEPermissionController.class);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.cue_fragment_onboarding, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mViewPager = view.findViewById(R.id.cue_onboarding_pager);

        mSettings = CUESettings.get(requireContext());
        //check if all permissions are granted or skipped
        final String[] permissions = mSettings.getOnBoardingPermissions(requireContext());
        final String[] notGranted = SupportFragmentUtils.checkPermissions(requireContext(), permissions);
        // A null notGranted means every permission is already granted.
        boolean showOnboarding = notGranted != null; // notify that onboarding required if we need permissions
        showOnboarding = showOnboarding || !mSettings.isTermsAccepted(); // show always if terms are not accepted

        // Since permission model may change, it is still possible that new permission request
        // appears.
        final CUESettings.PermissionPage[] requests = mSettings.preparePermPages(notGranted);

        // mPageAdapter is assigned only in the else branch. showNext dereferences it, so it may
        // only be reached from callbacks of pages this adapter created.
        if (!showOnboarding || requests.length <= 0) {
            // no need to show onboarding pages all permissions are granted
            mListener.onPermissionsAccepted();
        } else {
            // prepare the pager
            mPageAdapter = new PagesPagerAdapter(getChildFragmentManager(), requests);
            mViewPager.setAdapter(mPageAdapter);
        }

        //prepare exit button
        final View exitButton = view.findViewById(R.id.exit_button);
        //the exit button is shown only when the "exit_onboarding" string is "true"
        if (requireContext().getString(R.string.exit_onboarding).equals("true")) {
            exitButton.setVisibility(View.VISIBLE);
        } else {
            exitButton.setVisibility(View.GONE);
        }
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes the whole host activity, not just this fragment.
                getActivity().finish();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty result means the system dialog was dismissed; the current page stays shown.
        if (grantResults.length == 0) {
            // request to present permission request is canceled
            return;
        }

        // Only the first result is checked, so on a page with several permissions the rest do not
        // decide whether it advances.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // permission is granted go to the next screen
            showNext(requestCode);
        } else {
            // After a denial the pager never advances, whether or not a rationale can still be
            // shown; the user stays on the same page.
            for (String permission : permissions) {
                if (!shouldShowRequestPermissionRationale(permission)) {
                    // Permission denied; Don't ask again clicked.
                    return;
                }
            }
        }
    }

    private void showNext(int permissionSetNumber) {
        // Page 0 is the invitation, so permission set k sits at pager index k + 1. With 3 sets,
        // getCount is 4: set 2 gives 3 == 3 and finishes, while set 0 moves to index 2.
        if (permissionSetNumber + 1 == mPageAdapter.getCount() - 1) {
            // this was last page, we finish onboarding
            mListener.onPermissionsAccepted();
        } else {
            //display the next fragment
            mViewPager.setCurrentItem(permissionSetNumber + 2, true); // + 1 page is invitation
        }
    }

    @Override
    public void onPageSkipClick(@NonNull String[] permissions, @IntRange(from = 0) int permissionSetNumber) {
        mSettings.skip(permissions);
        showNext(permissionSetNumber);
    }

    @Override
    public void onPageSubmitClick(@NonNull String[] permissions, @IntRange(from = 0) int permissionSetNumber) {
        for (String permission : permissions) {
            if (CUESettings.PERM_FAKE.contains(permission)) {
                // `dummy` permission may appear if there are no long any missing permission,
                // but we should still show onboarding page
                showNext(permissionSetNumber);
                return;
            }
        }

        //request permissions
        requestPermissions(permissions, permissionSetNumber);
    }

    @Override
    public void onInvitationSubmitClick() {
        // Index 1 is the first permission page, right after the invitation.
        mViewPager.setCurrentItem(1, true);
    }

    /**
     * A state adapter may destroy off-screen pages and call getItem again later, so every page is
     * rebuilt only from its arguments.
     */
    public class PagesPagerAdapter extends FragmentStatePagerAdapter {
        @Nullable
        public final CUESettings.PermissionPage[] mPermissions;

        public PagesPagerAdapter(@NonNull FragmentManager fm, @Nullable CUESettings.PermissionPage[] permissions) {
            super(fm);
            mPermissions = permissions;
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return CUEInvitationFragment.newInstance();
            }
            // The page gets its set index, and the total page count including the invitation: 3
            // sets give size 4.
            return CUEOnboardingPageFragment.newInstance(mPermissions[position - 1], position - 1, mPermissions.length + 1);
        }

        @Override
        public int getCount() {
            // A null array still yields one page, the invitation.
            return mPermissions != null ? 1 + mPermissions.length : 1;
        }
    }
}
