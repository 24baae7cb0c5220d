/*
 * The callback from onboarding to its host; CUEFragment implements it to choose its first screen.
 */
package com.selrodor.live;

/**
 * The host of the onboarding pages, told when every permission is granted or skipped.
 */
public interface CUEPermissionController {

    void onPermissionsAccepted();
}
