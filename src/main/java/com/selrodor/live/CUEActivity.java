/*
 * Hosts the light show: a drawer with a navigation view next to one CUEFragment that swaps content
 * fragments. onCreate wires the drawer and observes CUEData from a CUEDataViewModel. Each non-null
 * value rebuilds the drawer header, the QR code or animation, menu titles, visibility, icon colors
 * and custom link items, and in tests it also feeds an idling resource. Tapping a standard item
 * only records the target, and the fragment is swapped in onDrawerClosed, while a custom item
 * opens a web view fragment at once. A lazily built WebView exposes a CueSDK object to page
 * scripts.
 */
package com.selrodor.live;

import android.annotation.SuppressLint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.IdRes;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.test.espresso.IdlingResource;

import com.airbnb.lottie.LottieAnimationView;
import com.selrodor.cuelightshow.CueSDK;
import com.selrodor.live.extension.ImageHandlerExtKt;
import com.selrodor.live.fragments.CUEDemoListFragment;
import com.selrodor.live.fragments.CUEHelpFragment;
import com.selrodor.live.fragments.CUEInfoFragment;
import com.selrodor.live.fragments.CUELightShowFragment;
import com.selrodor.live.fragments.CUELightShowInstructionsFragment;
import com.selrodor.live.fragments.CUEWebViewFragment;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUEMenuItem;
import com.selrodor.live.test.CUEDataIdlingResource;
import com.selrodor.live.utils.LiveDataUtils;
import com.selrodor.live.utils.LottieUtils;
import com.selrodor.live.utils.SupportFragmentUtils;
import com.selrodor.live.utils.cue.CUEDataUtils;
import com.selrodor.live.utils.cue.CUEResourcesUtils;
import com.selrodor.live.view.TypefaceUtils;
import com.selrodor.live.viewmodel.CUEDataViewModel;
import com.google.android.material.navigation.NavigationView;

@SuppressWarnings({"WeakerAccess", "SameParameterValue"})
@Keep
public class CUEActivity extends AppCompatActivity
        implements DrawerLayout.DrawerListener, NavigationView.OnNavigationItemSelectedListener, CUEActivityListener, LifecycleObserver {

    public static final String EXTRA_CUE_TRIGGER = "arg:trigger";
    public static final String EXTRA_CUE_API_KEY = "arg:api_key";
    public static final String EXTRA_CUE_PRIVACY = "arg:privacy";
    // Read by hasNavigationMenu; unless this extra is true, the drawer is locked closed.
    public static final String EXTRA_CUE_ENABLE_NAVIGATION_MENU = "arg:enable_navigation_menu";

    public static final String EXTRA_IGNORE_TRIVIA_WINNER_PRIZE = "arg:ignore_trivia_winner_prize";
    public static final String EXTRA_IGNORE_TRIVIA_LOSER_PRIZE = "arg:ignore_trivia_loser_prize";

    private static final String TAG = "CUEMainActivity";

    private CUEFragment mCUEFragment;

    private DrawerLayout mDrawerLayout;
    private NavigationView navigationView;
    private LottieAnimationView cueNavigationAnimation;
    private ImageView qrCodeImage;
    private ImageView logo;
    private View logoBackground;

    // Set when a drawer tap picks a destination other than the current one, then read and cleared
    // by onDrawerClosed, which does the deferred switch.
    private boolean mSwitchLayout = false;
    // Resource id of the current destination. It starts at the live show and is also changed by
    // the listener callbacks, sometimes to an id that is not a menu item.
    private int mCurrentNavPosition = R.id.nav_live;

    @Nullable
    private CUEData mCueData;

    // Created only if BuildConfig.IS_TESTING is set at construction; otherwise it stays null and
    // onCueData skips it.
    @Nullable
    private final CUEDataIdlingResource mDataIdlingResource;

    private WebView webView = null;
    private CueSDK cueSDK;
    public String curUrl = "";

    public CUEActivity() {

        super();
        mDataIdlingResource = BuildConfig.IS_TESTING.get() ? new CUEDataIdlingResource() : null;
    }

    // Null emissions are ignored, so the drawer keeps its last state instead of falling back to
    // defaults.
    private final Observer<CUEData> mDataObserver = data -> {
        if (data != null) {
            onCueData(data);
        }
    };

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.cue_activity_main);

        // Finds the views that updateNavigationDrawer uses, including qrCodeImage and the
        // animation, which it does not null-check.
        initNavigationDrawer();
        // cue fragment init
        mCUEFragment = (CUEFragment) getSupportFragmentManager().findFragmentById(R.id.cue_fragment);

        // cue data init
        LiveDataUtils.reObserve(ViewModelProviders.of(this).get(CUEDataViewModel.class).getCueData(),
                this, mDataObserver);

    }

    @Override public void onTrimMemory(int level) {

        super.onTrimMemory(level);
        // Only the critical running level clears the image cache; other levels do nothing beyond
        // the superclass.
        switch (level) {
            case TRIM_MEMORY_RUNNING_CRITICAL:
                ImageHandlerExtKt.cleanCache(this);
                break;
        }
    }

    private void initNavigationDrawer() {

        // cue drawer layout init
        mDrawerLayout = findViewById(R.id.cue_drawer_layout);
        mDrawerLayout.addDrawerListener(CUEActivity.this);

        // navigation view init
        navigationView = findViewById(R.id.cue_navigation_view);
        navigationView.setNavigationItemSelectedListener(CUEActivity.this);
        navigationView.setItemIconTintList(null); // use this to disable tint

        cueNavigationAnimation = findViewById(R.id.cue_navigation_animation);
        qrCodeImage = findViewById(R.id.qr_code_image);

        // LOCK_MODE_LOCKED_CLOSED stops the user from swiping the drawer open; it can still be
        // opened from code.
        if (!hasNavigationMenu()) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

        // navigation header logo update
        if (navigationView.getChildCount() > 0) {
            // Header 0 is the first header view. logo and logoBackground stay null when the
            // navigation view has no children, which is why updateNavigationDrawer null-checks
            // them.
            logoBackground = navigationView.getHeaderView(0).findViewById(R.id.cue_navigation_header);
            logo = navigationView.getHeaderView(0).findViewById(R.id.cue_navigation_image);
            logo.setImageResource(R.drawable.cue_header);
        }
    }

    private void updateNavigationDrawer(final @Nullable CUEData cueData) {

        // Kept so that onNavigationItemSelected can map custom item ids back to their entries.
        mCueData = cueData;

        // cue navigation view updates based on cue
        final int primaryColor = CUEDataUtils.getPrimaryColor(CUEActivity.this, cueData);
        if (logoBackground != null) {
            logoBackground.setBackgroundColor(primaryColor);
        }

        // A QR code from the data replaces the animation; otherwise the animation is shown and
        // tinted with the primary color.
        if (cueData != null && cueData.getQrCodeImage() != null) {
            qrCodeImage.setVisibility(View.VISIBLE);
            cueNavigationAnimation.setVisibility(View.GONE);
            ImageHandlerExtKt.loadImage(qrCodeImage, cueData.getQrCodeImage(), null);
        } else {
            qrCodeImage.setVisibility(View.GONE);
            cueNavigationAnimation.setVisibility(View.VISIBLE);
            LottieUtils.setColorFilter(cueNavigationAnimation, primaryColor);
        }

        final String logoImage = (cueData != null) ? cueData.getClientImageUrl() : null;
        if (logo != null) {
            if (!TextUtils.isEmpty(logoImage)) {
                ImageHandlerExtKt.loadImage(logo, logoImage, null);
            } else {
                logo.setImageResource(R.drawable.cue_header);
            }
        }

        final Menu menu = navigationView.getMenu();
        // The menu is cleared and inflated again on every update, so custom items and visibility
        // changes from earlier data do not pile up.
        menu.clear();

        // navigation menu update
        getMenuInflater().inflate(R.menu.main_drawer_view, menu);
        // cue menu update based on cue json
        final String[] defaultMenuText = getResources().getStringArray(R.array.cue_menu);
        // The data's titles are indexed by the same position as the inflated items, and a null
        // entry at index i falls back to default string i.
        final String[] menuText = (cueData != null) ? cueData.getMenuTexts() : defaultMenuText;
        for (int i = 0; i < menu.size(); i++) {

            final MenuItem item = menu.getItem(i);

            // Show or hide menu items as per cue json
            if (cueData != null ) {
                // Visibility changes only when data is present; with null data, items keep their
                // visibility from the menu XML.
                item.setVisible(cueData.shouldEnableMenuItem(i));
            }

            if (menuText[i] != null) {
                item.setTitle(menuText[i]);
            } else {
                item.setTitle(defaultMenuText[i]);
            }

            // Each inflated icon is cast to a layer list, and its cue_menu_color layer is
            // recolored, so every XML menu icon needs that layer.
            LayerDrawable icon = (LayerDrawable) item.getIcon();
            ColorDrawable solidDrawable = (ColorDrawable) icon.findDrawableByLayerId(R.id.cue_menu_color);
            solidDrawable.setColor(primaryColor);
        }

        // microphones menu visibility
        final boolean showMicrophoneScreen = getResources().getBoolean(R.bool.cue_show_microphone_screen);
        // This runs after the loop, so the resource flag hides the demo item even when the data
        // enabled it.
        if (!showMicrophoneScreen) {
            menu.findItem(R.id.nav_demo).setVisible(false);
        }

        final CUEMenuItem[] customMenu = (cueData != null) ? cueData.getCustomMenu() : null;

        if (customMenu != null) {

            // Custom items get ids 1, 2, 3 in array order. onNavigationItemSelected reads id n as
            // customMenu[n - 1]; for example, with three entries, tapping id 2 opens the second
            // entry's URL.
            int index = 1;

            for (CUEMenuItem customMenuItem : customMenu) {

               // The order menu.size() places each custom item after every item already in the
               // menu.
               final MenuItem item = menu.add(R.id.navigation_group, index, menu.size(), customMenuItem.getTitle());
               item.setIcon(R.drawable.cue_menu_live); // default icon for menu items

                final String icon = customMenuItem.getIcon();
                if (!TextUtils.isEmpty(icon)) {
                    // The loaded drawable is applied through runOnUiThread, and a null result
                    // leaves the default icon in place.
                    CUEResourcesUtils.loadDrawable(this, icon, drawable ->  {
                        if (drawable != null) {
                            runOnUiThread(() -> item.setIcon(drawable));
                        }
                        return null;
                    });
                }

               index++;
            }
        }

        // Apply menu typeface.
        for (int i = 0; i < menu.size(); i++) {
            // Runs after the custom items are added, so they get the bold info typeface too.
            TypefaceUtils.apply(this, menu.getItem(i), TypefaceUtils.TYPEFACE_TYPE_INFO_BOLD);
        }
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            // Opens the drawer from code, which still works when its lock mode blocks swipes.
            mDrawerLayout.openDrawer(GravityCompat.START);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override public void onBackPressed() {

        // Back first closes an open drawer, then offers the press to fragments, and only falls
        // back to the default handling if none consumed it.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else {
            // if not handled
            final boolean isHandled = SupportFragmentUtils.handleBackPress(getSupportFragmentManager());
            if (!isHandled) {
                super.onBackPressed();
            }
        }
    }

    @Override public boolean onNavigationItemSelected(@NonNull MenuItem item) {

        try {

            final int menuId = item.getItemId();

            final CUEMenuItem[] customMenu = (mCueData != null) ? mCueData.getCustomMenu() : null;
            // Standard items carry resource ids and custom items carry ids 1 to n. An id no
            // greater than the array length is treated as a custom entry, and its page opens
            // immediately instead of waiting for the drawer to close.
            if (customMenu != null && menuId <= customMenu.length) {
                final String title = customMenu[menuId - 1].getTitle();
                final String url = customMenu[menuId - 1].getUrl();
                mCUEFragment.switchFragment(CUEWebViewFragment.newInstance(url, title));
            }

            item.setChecked(true);

            // switch action will only occur after menu drawer is closed
            mSwitchLayout = mCurrentNavPosition != item.getItemId();
            // Picking the current destination again leaves mSwitchLayout false, so onDrawerClosed
            // does nothing. A custom id matches none of its branches, so only the web view switch
            // above takes effect.
            mCurrentNavPosition = item.getItemId();

        } finally {
            // Closing in finally shuts the drawer even if the code above throws, and the close
            // callback then runs any pending switch.
            mDrawerLayout.closeDrawer(GravityCompat.START);
        }

        return true;
    }

    public void showHomeForCurrentVersion() {

        // The light show is reloaded only when live is the current destination; otherwise the
        // visible fragment stays.
        if (mCurrentNavPosition == R.id.nav_live) {
            mCUEFragment.switchFragment(CUELightShowFragment.newInstance());
        }
    }

    @Override public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {}

    @Override public void onDrawerOpened(@NonNull View drawerView) {}

    @Override public void onDrawerClosed(@NonNull View view) {

        // With no pending change, for example after closing the drawer without a tap, the current
        // fragment is kept.
        if (!mSwitchLayout) {
            return;
        }

        // switch action
        if (mCurrentNavPosition == R.id.nav_live) {

            mCUEFragment.switchFragment(CUELightShowFragment.newInstance());

        } else if (mCurrentNavPosition == R.id.nav_demo) {

            mCUEFragment.switchFragment(CUEDemoListFragment.newInstance());

        } else if (mCurrentNavPosition == R.id.nav_help) {

            mCUEFragment.switchFragment(CUEHelpFragment.newInstance());

        } else if (mCurrentNavPosition == R.id.nav_info) {

            mCUEFragment.switchFragment(CUEInfoFragment.newInstance());
        }

        // reset switchLayout
        mSwitchLayout = false;
    }

    @Override public void onDrawerStateChanged(int newState) {

    }

    private void onCueData(@NonNull CUEData cueData) {

        updateNavigationDrawer(cueData);

        if (mDataIdlingResource != null) {
            mDataIdlingResource.setCueData(cueData);
        }
    }
    // CUEActivityListener implementation
    @Override
    public void onLightShowInstructionsSelected() {

        // selected nav state
        mCurrentNavPosition = R.id.cue_fragment_light_show_instructions;

        // The instructions id is not a menu item, so any later drawer tap counts as a change and
        // triggers a switch on close.
        mCUEFragment.switchFragment(CUELightShowInstructionsFragment.newInstance());
    }

    @Override
    public void onNavigationFragmentShown(@Nullable @IdRes Integer navRes) {

        // A null id is treated as the live show.
        if (navRes == null) {
            mCurrentNavPosition = R.id.nav_live;
            return;
        }

        mCurrentNavPosition = navRes;
    }

    private boolean hasNavigationMenu() {

        // Navigation is only enabled if explicitly allowed through activity arguments.
        final Bundle extras = getIntent().getExtras();
        // The default is false, so a missing extras bundle or a missing key keeps the drawer
        // locked.
        return extras != null && extras.getBoolean(EXTRA_CUE_ENABLE_NAVIGATION_MENU, false);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public WebView getShowWebView() {

        // Built once and reused; later calls return the same WebView with the same CueSDK bridge.
        if (webView == null) {
            webView = new WebView(this);
            webView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // JavaScript and DOM storage are enabled, and media may play without a user tap.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
            webView.setScrollContainer(true);

            cueSDK = new CueSDK(this, webView);
            // Page scripts reach the CueSDK instance as cueSDK. The interface is added before the
            // WebView is returned, so pages the caller loads afterwards can see it.
            webView.addJavascriptInterface(cueSDK, "cueSDK");
        }
        return webView;
    }

    @VisibleForTesting
    @NonNull
    public IdlingResource getDataIdlingResource() {

        return mDataIdlingResource;
    }
}
