/*
 * Robolectric tests of CUEActivity's first start and main screen. They cover the onboarding pager
 * with its invitation and permission pages, the navigation drawer built from the served event
 * data, Back handling, and CUESettings' rules for grouping permissions into pages. No permission
 * dialog is driven. answerPermissionRequest reads the request the activity started and feeds a
 * result back under the same extra keys the platform uses. The drawer test sets
 * BuildConfig.IS_TESTING before building the activity so its data idling resource can be watched.
 * tearDown clears that flag, stops the controller and calls restoreData after every test.
 */
package com.selrodor.live;

import static com.selrodor.live.AppScreens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.espresso.IdlingResource;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonParser;
import com.selrodor.live.fragments.CUEHelpFragment;
import com.selrodor.live.fragments.CUEInvitationFragment;
import com.selrodor.live.fragments.CUELightShowFragment;
import com.selrodor.live.fragments.CUEOnboardingFragment;
import com.selrodor.live.fragments.CUEOnboardingPageFragment;
import com.selrodor.live.utils.cue.CUESettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Issue 3: start, onboarding and the main screen's drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private static final String MIC = Manifest.permission.RECORD_AUDIO;
    private static final String CAMERA = Manifest.permission.CAMERA;
    /**
     * Extra keys under which a runtime permission request carries the requested names and its
     * result carries the grant codes; answerPermissionRequest reads the first and writes both.
     */
    private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    /**
     * Controller of the activity under test; settingsPagePermissionsAndSkip starts none and leaves
     * it null.
     */
    private ActivityController<CUEActivity> mController;

    @After
    public void tearDown() throws Exception {
        // Cleared first, so a failing drawer test cannot leave the flag set for the next test.
        BuildConfig.IS_TESTING.set(false);
        stop(mController);
        restoreData();
    }

    @Test
    public void onboardingAsksForEachPermissionSetThenOpensLive() throws Exception {
        startServers();
        mController = start(false);
        final CUEActivity activity = mController.get();
        final CUEOnboardingFragment onboarding = waitForScreen(activity, CUEOnboardingFragment.class);
        final ViewPager pager = onboarding.requireView().findViewById(R.id.cue_onboarding_pager);
        // invitation, then the pages of the event terms, the microphone and the camera
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());

        // Page 0 is the invitation fragment with its own submit button; every later page uses
        // cue_onboarding_submit.
        page(onboarding, 0).requireView().findViewById(R.id.cue_onboarding_invitation_submit).performClick();
        // assertPage waits for the pager to move, then compares the title shown on that page with
        // the string resource.
        assertPage(onboarding, 1, R.string.cue_onboarding_title_event);
        // the event page asks for no Android permission
        page(onboarding, 1).requireView().findViewById(R.id.cue_onboarding_submit).performClick();
        assertPage(onboarding, 2, R.string.cue_onboarding_title_mic);

        // a required page offers no skip; submit asks for its permission, a denial keeps the page
        final CUEOnboardingPageFragment micPage = (CUEOnboardingPageFragment) page(onboarding, 2);
        // assertNotEquals accepts either hidden state, GONE or INVISIBLE.
        assertNotEquals(View.VISIBLE, micPage.requireView().findViewById(R.id.cue_onboarding_skip).getVisibility());
        micPage.requireView().findViewById(R.id.cue_onboarding_submit).performClick();
        // The request must name only the microphone; after the denial the pager stays on index 2.
        answerPermissionRequest(activity, new String[]{MIC}, PackageManager.PERMISSION_DENIED);
        assertEquals(2, pager.getCurrentItem());

        // skipping (what an optional page's skip button does) moves on and is remembered
        onboarding.onPageSkipClick(new String[]{MIC}, 1);
        assertPage(onboarding, 3, R.string.cue_onboarding_title_camera);
        page(onboarding, 3).requireView().findViewById(R.id.cue_onboarding_submit).performClick();
        // A grant adds CAMERA to the shadow application's permissions before the result is
        // delivered.
        answerPermissionRequest(activity, new String[]{CAMERA}, PackageManager.PERMISSION_GRANTED);

        // the last page granted: the Live screen, and no onboarding next time
        waitForScreen(activity, CUELightShowFragment.class);
        final CUESettings settings = CUESettings.get(activity);
        // Both flags end true even though the microphone was skipped rather than granted.
        assertTrue(settings.isTermsAccepted());
        assertTrue(settings.isPermissionAccepted());
    }

    @Test
    public void drawerFollowsEventDataAndBackLeavesFromLive() throws Exception {
        startServers();
        // the data hides Demo and names only Live and Help; the items it leaves out keep their defaults
        editData(data -> {
            // Entries follow drawer order: "Light Show" renames Live, null keeps Demo's title, and
            // "Help!" renames Help; false hides Demo, and items past the end of either array keep
            // their defaults.
            data.add("menuTexts", JsonParser.parseString("[\"Light Show\", null, \"Help!\"]"));
            data.add("menuVisibility", JsonParser.parseString("[true, false]"));
        });
        grantPermissions();
        // Set before the activity is built, and the idling resource is read before setup, so its
        // transition from busy to idle can be seen.
        BuildConfig.IS_TESTING.set(true);
        mController = Robolectric.buildActivity(CUEActivity.class, splashIntent(true));
        final CUEActivity activity = mController.get();
        final IdlingResource idling = activity.getDataIdlingResource();
        final AtomicBoolean toIdle = new AtomicBoolean();
        // Records the transition, which proves the resource went from busy to idle rather than
        // being idle throughout.
        idling.registerIdleTransitionCallback(() -> toIdle.set(true));
        assertFalse(idling.isIdleNow());
        mController.setup();

        // Waits on the resource itself; toIdle then shows that the callback fired.
        waitUntil("data idle", idling::isIdleNow);
        assertTrue(toIdle.get());
        waitForScreen(activity, CUELightShowFragment.class);

        final NavigationView navigation = activity.findViewById(R.id.cue_navigation_view);
        final Menu menu = navigation.getMenu();
        // The hidden Demo item stays in the menu, so all five titles are listed and visibility is
        // checked separately.
        assertEquals(Arrays.asList("Light Show", "Demo", "Help!", "Info", "Event Site"), titles(menu));
        assertFalse(menu.findItem(R.id.nav_demo).isVisible());
        assertTrue(menu.findItem(R.id.nav_info).isVisible());
        // The same colour is expected on the Live icon's cue_menu_color layer and on the header
        // background.
        final int primary = 0xFFE61E5A;
        final LayerDrawable icon = (LayerDrawable) menu.findItem(R.id.nav_live).getIcon();
        assertEquals(primary, ((ColorDrawable) icon.findDrawableByLayerId(R.id.cue_menu_color)).getColor());
        final ImageView logo = navigation.getHeaderView(0).findViewById(R.id.cue_navigation_image);
        assertEquals(primary, ((ColorDrawable) navigation.getHeaderView(0).findViewById(R.id.cue_navigation_header)
                .getBackground()).getColor());
        // the logo and the custom item's icon come from the data's URLs (64x32 and 32x32)
        waitUntil("logo and icon loaded", () -> "64x32".equals(size(logo.getDrawable()))
                && "32x32".equals(size(menu.getItem(4).getIcon())));

        // Items are chosen by shown title, so the renamed "Help!" is used.
        choose(activity, "Help!");
        waitForScreen(activity, CUEHelpFragment.class);

        // Back: closes the drawer, then returns to Live, then leaves
        openDrawer(activity);
        // With the drawer open, Back only closes it and the Help screen stays.
        activity.onBackPressed();
        waitForClosedDrawer(activity);
        assertTrue(screen(activity) instanceof CUEHelpFragment);
        activity.onBackPressed();
        waitForScreen(activity, CUELightShowFragment.class);
        // Back from Help returned to Live without finishing; one more Back from Live finishes the
        // activity.
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsPagePermissionsAndSkip() {
        final Application app = RuntimeEnvironment.getApplication();
        final CUESettings settings = CUESettings.get(app);
        // SDK 35: no storage; the event page is always shown, a real page only for what is missing
        assertArrayEquals(new String[]{MIC, CAMERA}, settings.getOnBoardingPermissions(app));
        // A null set gives no pages at all, not even the event page.
        assertEquals(0, settings.preparePermPages(null).length);
        // With only CAMERA missing, the event page comes first, then a camera page, and there is
        // no microphone page.
        CUESettings.PermissionPage[] pages = settings.preparePermPages(new String[]{CAMERA});
        assertEquals(2, pages.length);
        assertArrayEquals(new String[]{CUESettings.PERM_EVENT}, pages[0].permissions);
        assertArrayEquals(new String[]{CAMERA}, pages[1].permissions);
        // a permission on no page joins the last page
        pages = settings.preparePermPages(new String[]{MIC, Manifest.permission.ACCESS_FINE_LOCATION});
        assertEquals(Arrays.asList(CUESettings.PERM_EVENT, MIC, Manifest.permission.ACCESS_FINE_LOCATION),
                Arrays.asList(pages[0].permissions[0], pages[1].permissions[0], pages[1].permissions[1]));
        // The merged last page is marked required.
        assertTrue(pages[1].required);
        // A set holding only the external-storage permission is reported as not required.
        assertFalse(settings.isPermissionsRequired(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}));
    }

    /** Checks the system's permission request and answers it as the system would. */
    private static void answerPermissionRequest(CUEActivity activity, String[] expected, int result) {
        // Lets pending main-thread work run so the request has been started before it is read.
        idle(100);
        // Taking the request removes it from the shadow's list, so each call answers the next
        // request in turn.
        final Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        final String[] names = request.getStringArrayExtra(PERMISSION_NAMES);
        assertArrayEquals(expected, names);
        // Only a grant changes the application's permission state, so later permission checks
        // agree with the result.
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        }
        // Every requested name gets the same result code.
        final int[] results = new int[names.length];
        Arrays.fill(results, result);
        // Delivered as RESULT_OK with names and codes under the platform's keys, the form a
        // multiple-permission request result is parsed from.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PERMISSION_NAMES, names).putExtra(PERMISSION_RESULTS, results));
        idle(100);
    }

    /**
     * Index 0 matches the invitation fragment and index n ≥ 1 matches the page whose ARG_POSITION
     * is n − 1. Fragments without a view are skipped, so only a page with a live view is returned.
     * If none matches, an AssertionError is thrown.
     */
    private static Fragment page(CUEOnboardingFragment onboarding, int index) {
        for (Fragment f : onboarding.getChildFragmentManager().getFragments()) {
            final boolean match = index == 0 ? f instanceof CUEInvitationFragment
                    : f instanceof CUEOnboardingPageFragment
                    && f.requireArguments().getInt(CUEOnboardingPageFragment.ARG_POSITION) == index - 1;
            if (match && f.getView() != null) {
                return f;
            }
        }
        throw new AssertionError("No onboarding page " + index);
    }

    private static void assertPage(CUEOnboardingFragment onboarding, int index, int title) {
        final ViewPager pager = onboarding.requireView().findViewById(R.id.cue_onboarding_pager);
        waitUntil("page " + index, () -> pager.getCurrentItem() == index);
        // The extra idle lets the newly shown page settle before its title is read.
        idle(100);
        final TextView text = page(onboarding, index).requireView().findViewById(R.id.cue_onboarding_title);
        assertEquals(onboarding.getString(title), text.getText().toString());
    }

    /**
     * Includes hidden items, since the menu still holds them.
     */
    private static List<String> titles(Menu menu) {
        final List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    /**
     * Gives "WxH" only for a BitmapDrawable that has a bitmap and null otherwise, so waitUntil
     * keeps polling while a placeholder is shown.
     */
    private static String size(Drawable drawable) {
        final Bitmap bitmap = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
        return bitmap == null ? null : bitmap.getWidth() + "x" + bitmap.getHeight();
    }
}
