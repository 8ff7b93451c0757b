package com.selrodor.live;

/**
 * Asks the host to obtain permissions and tells it when the user has accepted them.
 */
public interface CUEPermissionController {

    void requestPermissions(String[] permissions);

    void onPermissionsAccepted();
}
