/*
 * Holds the activity and the WebView the show page's bridge works with; both are set once at
 * construction and never change.
 */
package com.selrodor.cuelightshow;

import android.app.Activity;
import android.webkit.WebView;

import androidx.annotation.NonNull;

/**
 * The bridge that the show page reaches as "cueSDK" in its WebView.
 */
public class CueSDK {

    @NonNull
    public final Activity mActivity;
    @NonNull
    public final WebView mWebView;

    public CueSDK(@NonNull Activity activity, @NonNull WebView webView) {
        mActivity = activity;
        mWebView = webView;
    }
}
