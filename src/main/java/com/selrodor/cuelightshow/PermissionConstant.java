/*
 * Holds three distinct permission request codes, 1001 to 1003, as compile-time constants on a
 * singleton holder.
 */
package com.selrodor.cuelightshow;

import org.jetbrains.annotations.NotNull;

public final class PermissionConstant {
    @NotNull
    public static final PermissionConstant INSTANCE = new PermissionConstant();
    public static final int ASK_MICROPHONE_REQUEST = 1001;
    public static final int ASK_CAMERA_REQUEST = 1002;
    public static final int ASK_SAVE_PHOTO_REQUEST = 1003;
}
