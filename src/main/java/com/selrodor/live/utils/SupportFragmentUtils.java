/*
 * Static fragment helpers: finding a listener up the fragment chain, listing runtime permissions
 * not yet granted, and routing Back through the tree of visible fragments. handleBackPress
 * recurses into each visible fragment's child manager before asking the fragment itself, so the
 * deepest visible screen answers first.
 */
package com.selrodor.live.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.selrodor.live.fragments.CUEDataFragment;

import java.util.ArrayList;
import java.util.List;

public class SupportFragmentUtils {

    /**
     * The nearest parent fragment, else the activity, that implements the listener type.
     */
    @Nullable
    public static <T> T getListener(@NonNull Fragment fragment, @NonNull Class<T> type) {
        // Walks every ancestor, not only the direct parent, so a listener two levels up is found
        // before the activity is tried.
        for (Fragment parent = fragment.getParentFragment(); parent != null; parent = parent.getParentFragment()) {
            if (type.isInstance(parent)) {
                return type.cast(parent);
            }
        }
        final Object activity = fragment.getActivity();
        // isInstance is false for null, so a fragment with no activity gives null.
        return type.isInstance(activity) ? type.cast(activity) : null;
    }

    /**
     * The permissions not granted yet, or null when all are granted.
     */
    @Nullable
    public static String[] checkPermissions(@NonNull Context context, @NonNull String[] permissions) {
        final List<String> notGranted = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                notGranted.add(permission);
            }
        }
        // An empty permissions array also gives null.
        return notGranted.isEmpty() ? null : notGranted.toArray(new String[0]);
    }

    /**
     * Gives the shown screens, innermost first, the chance to handle Back: a screen that pops to
     * the light show is replaced by it.
     *
     * @return whether Back was handled
     */
    public static boolean handleBackPress(@NonNull FragmentManager fragmentManager) {
        final List<Fragment> fragments = fragmentManager.getFragments();
        // getFragments lists fragments in the order they were added, so counting down asks the
        // most recently added one first.
        for (int i = fragments.size() - 1; i >= 0; i--) {
            final Fragment fragment = fragments.get(i);
            // Hidden fragments are skipped together with all their children.
            if (!fragment.isVisible()) {
                continue;
            }
            if (handleBackPress(fragment.getChildFragmentManager())) {
                return true;
            }
            // The first visible CUEDataFragment decides alone: whether it pops or not, the
            // fragments below it are not asked. Visible fragments of other types are passed over.
            if (fragment instanceof CUEDataFragment) {
                final CUEDataFragment dataFragment = (CUEDataFragment) fragment;
                if (dataFragment.onBackPressedPopToLightShow()) {
                    dataFragment.popToLightShow();
                    return true;
                }
                return false;
            }
        }
        return false;
    }
}
