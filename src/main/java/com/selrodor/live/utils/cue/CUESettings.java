/*
 * Builds the onboarding permission setup from resource flags and the OS version, and keeps
 * onboarding state in a private SharedPreferences file: skipped permissions, terms and analytics
 * consent, and a chosen section. The constructor fills three structures once: which permissions
 * count as required, the flat list of real permissions to request, and their grouping into pages.
 * getOnBoardingPermissions filters that list by the stored skipped set, isPermissionAccepted
 * checks the result, and preparePermPages turns a set of permissions into ordered pages. Each get
 * call builds a new instance, so the structures are rebuilt every time, while stored values are
 * read from the preferences file.
 */
package com.selrodor.live.utils.cue;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringDef;

import com.selrodor.live.R;
import com.selrodor.live.utils.GenericUtils;
import com.selrodor.live.utils.SupportFragmentUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CUESettings {

    /**
     * Source-only marker that limits strings to the four constants below; lint checks it, and
     * nothing checks it at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef(value = {
            PERM_STORAGE,
            PERM_CAMERA,
            PERM_MIC,
            PERM_EVENT
    })
    public @interface Permission {}
    public static final String PERM_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    public static final String PERM_MIC = Manifest.permission.RECORD_AUDIO;
    public static final String PERM_CAMERA = Manifest.permission.CAMERA;
    /**
     * This is not an Android permission but marks an onboarding page with no system request, so it
     * is placed in PERM_FAKE and kept out of allPermissions.
     */
    public static final String PERM_EVENT = "event";

    public static final String PREFS_FILENAME = "settings";
    public static final String PREF_SKIPPED_PERMISSIONS = "pref:skipped_permissions";
    public static final String PREF_TERMS = "pref:terms";
    public static final String PREF_ANALYTICS = "pref:analytics";
    public static final String PREF_SECTION = "pref:section";
    public static final String PREF_SECTION_TIMESTAMP = "pref:section_timestamp";

    public final @NonNull Context mContext;

    public final @NonNull SharedPreferences mSettings;
    /**
     * Maps a permission to whether a page holding it is required; a missing key counts as not
     * required.
     */
    public final @Permission Map<String, Boolean> requiredPermissions = new HashMap<>();

    /**
     * Real permissions in request order: the microphone if its flag is on, then the camera, then
     * storage below API 33.
     */
    public final @Permission String[] allPermissions;
    /**
     * Ordered page groups, each entry listing the permissions shown together on one page.
     */
    public final @Permission List<String[]> permissionPerPage;
    public static final HashSet<String> PERM_FAKE = new HashSet<>(1);
    static {
        PERM_FAKE.add(PERM_EVENT);
    }

    /**
     * This is an inner class so that its constructor can read requiredPermissions from the owning
     * settings instance.
     */
    public class PermissionPage {
        public final boolean required;
        public final @NonNull @Permission String[] permissions;

        public PermissionPage(@NonNull @Permission String[] permissions) {
            // A page is required when any one of its permissions maps to true.
            this.required = isPermissionsRequired(permissions);
            this.permissions = permissions;
        }
    }

    public static @NonNull CUESettings get(@NonNull Context context) {
        return new CUESettings(context);
    }

    public CUESettings(@NonNull Context context) {
        mContext = context;

        mSettings = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);

        final Resources resources = context.getResources();
        //required default permissions
        final boolean requestRecord = resources.getBoolean(R.bool.cue_show_microphone_screen);
        final boolean requestEvent  = resources.getBoolean(R.bool.cue_show_onboarding_event_screen);

        // Event and microphone follow the resource flags, the camera is always required, and
        // storage is required only below Android 13 (API 33).
        requiredPermissions.put(PERM_EVENT, requestEvent);
        requiredPermissions.put(PERM_MIC, requestRecord);
        requiredPermissions.put(PERM_CAMERA,true);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
            requiredPermissions.put(PERM_STORAGE,true);

        List<String> perms = new ArrayList<>();
        if (requestRecord) perms.add(PERM_MIC);
        perms.add(PERM_CAMERA);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            perms.add(PERM_STORAGE);
        }
        this.allPermissions = new String[perms.size()];
        perms.toArray(allPermissions);


        List<String[]> perPagePermissions = new ArrayList<>();
        if (requestEvent) {
            perPagePermissions.add(new String[]{PERM_EVENT});
        }
        if (requestRecord) {
            //microphone
            perPagePermissions.add(new String[]{PERM_MIC});
        }
        // Below API 33 the camera and storage share one page; with both flags on, the pages are
        // [event], [mic], [camera, storage].
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            perPagePermissions.add(new String[]{PERM_CAMERA, PERM_STORAGE});
        } else {
            //camera only
            perPagePermissions.add(new String[]{PERM_CAMERA});
        }

        this.permissionPerPage = perPagePermissions;
    }

    /**
     * With nothing skipped, allPermissions itself is returned; otherwise a new array keeps the
     * same order without the skipped entries, so skipped {mic} turns [mic, camera, storage] into
     * [camera, storage].
     */
    public @NonNull String[] getOnBoardingPermissions(@NonNull Context context) {
        // skipped permissions are left out
        String[] permissions = allPermissions;
        Set<String> skipped = getSkippedPermissions();
        if (!skipped.isEmpty()) {
            List<String> notSkipped = new ArrayList<>(permissions.length);
            for (String perm : permissions) {
                if (!skipped.contains(perm)) notSkipped.add(perm);
            }
            permissions = new String[notSkipped.size()];
            notSkipped.toArray(permissions);
        }
        return permissions;
    }

    public boolean isPermissionAccepted() {
        String[] permissions = getOnBoardingPermissions(mContext);
        // A null result from checkPermissions is taken to mean that every non-skipped permission
        // is granted.
        return SupportFragmentUtils.checkPermissions(mContext, permissions) == null;
    }

    public @NonNull PermissionPage[] preparePermPages(@Nullable @Permission String[] toPresent) {
        if (toPresent == null || toPresent.length == 0) return new PermissionPage[0];

        // Holds the requested permissions that are not yet placed on a page; duplicates in
        // toPresent collapse here.
        Set<String> uncovered = new HashSet<String>(Arrays.asList(toPresent));
        List<PermissionPage> pages = new ArrayList<>(permissionPerPage.size());
        for (@Permission String[] pagePerms : permissionPerPage) {
            boolean added = false;
            for (@Permission String perm : pagePerms) {
                // A page with a fake permission is added each time it appears in
                // permissionPerPage, whether or not toPresent names it.
                if (PERM_FAKE.contains(perm)) {
                    // add pages that are not having any meaning for permissions request
                    pages.add(new PermissionPage(pagePerms));
                } else {
                    // A page is added once, on its first permission that is still uncovered, and
                    // each real permission is then removed so a later page holding it adds
                    // nothing.
                    if (!added && uncovered.contains(perm)) {//add only first occurrence
                        pages.add(new PermissionPage(pagePerms));
                        added = true;
                    }
                    uncovered.remove(perm);
                }
            }
        }
        // Requested permissions that belong to no page are appended to the last page. For example,
        // toPresent [camera, X] with pages [event] and [camera] gives event and camera; X stays
        // uncovered, so the last page is rebuilt as [camera, X] and its required flag is worked
        // out again.
        if (!uncovered.isEmpty()) {//uncovered permissions remains
            PermissionPage last = pages.remove(pages.size() - 1);//get last
            // The order comes from the HashSet, so the appended permissions have no fixed order.
            String[] remains = new String[uncovered.size()];
            uncovered.toArray(remains);//get uncovered to array
            String[] lastPerms = GenericUtils.concat(last.permissions, remains);//concat with last
            pages.add(new PermissionPage(lastPerms));
        }

        PermissionPage[] presentPage = new PermissionPage[pages.size()];
        pages.toArray(presentPage);
        return presentPage;
    }

    public final boolean isPermissionsRequired(@Permission @NonNull String[] perms) {
        for (@Permission String p : perms)
            if (Boolean.TRUE == requiredPermissions.get(p))
                return true;
        return false;
    }

    public void skip(@NonNull @Permission String[] toSkip) {
        // Replaces the stored skipped set with toSkip instead of adding to it, and apply writes to
        // disk in the background.
        mSettings.edit()
                .putStringSet(PREF_SKIPPED_PERMISSIONS, new HashSet<>(Arrays.asList(toSkip)))
                .apply();
    }

    public final @NonNull Set<String> getSkippedPermissions() {
        // Returns an empty set when nothing has been stored yet.
        return mSettings.getStringSet(PREF_SKIPPED_PERMISSIONS, Collections.emptySet());
    }

    public boolean isTermsAccepted() {
        return mSettings.getBoolean(PREF_TERMS, false);
    }

    public void setTermsAccepted() {
        mSettings.edit()
                .putBoolean(PREF_TERMS, true)
                .apply();
    }

    public boolean isAnalyticsEnabled() {
        // Analytics stays off until setAnalyticsEnabled stores a value.
        return mSettings.getBoolean(PREF_ANALYTICS, false);
    }

    public void setAnalyticsEnabled(boolean enable) {
        mSettings.edit()
                .putBoolean(PREF_ANALYTICS, enable)
                .apply();
    }

    public void setSection(@Nullable String section) {
        // A null or empty section clears both keys; otherwise the section is saved with the
        // current wall-clock time in milliseconds.
        if (TextUtils.isEmpty(section)) {
            mSettings.edit()
                    .remove(PREF_SECTION)
                    .remove(PREF_SECTION_TIMESTAMP)
                    .apply();
        } else {
            mSettings.edit()
                    .putString(PREF_SECTION, section)
                    .putLong(PREF_SECTION_TIMESTAMP, System.currentTimeMillis())
                    .apply();
        }
    }

    public @Nullable String getSection() {
        return mSettings.getString(PREF_SECTION, null);
    }
}
