/*
 * Carries a parsed URI to open and whether to show it in a dialog, under the fixed request code 6.
 */
package com.selrodor.live.viewmodel.lightshow;

import android.net.Uri;

import androidx.annotation.NonNull;

public final class LinkRequest extends CUELightShowRequest {

    @NonNull
    public final Uri uri;
    public final boolean showDialog;


    public LinkRequest(@NonNull Uri uri, boolean showDialog) {
        super(6);
        this.uri = uri;
        this.showDialog = showDialog;
    }

}
