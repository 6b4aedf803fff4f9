package com.velravo.fsmobileticket.permission;

/**
 * Answer to a runtime permission request made by InitPermissionFragment or
 * PermissionAcceptFragment. Exactly one method is called per request.
 */
public interface PermissionResult {

    /** Every requested permission is granted, or nothing had to be asked. */
    void permissionGranted();

    /** At least one permission was denied, and it may still be asked again. */
    void permissionDenied();

    /** At least one permission was denied with 'Never ask again'; only Settings can grant it now. */
    void permissionForeverDenied();
}
