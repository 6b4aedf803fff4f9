/*
 * Stand-in for GooglePlayServicesUtil of play-services-base. Google Play services is an app on
 * the device, which these build machines lack, so this version only looks whether that app is
 * installed. ConnectionResult is the real class from play-services-basement.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public final class GooglePlayServicesUtil {

    /** Package name of the Google Play services app. */
    private static final String GMS_PACKAGE = "com.google.android.gms";

    private GooglePlayServicesUtil() {
    }

    /**
     * @return {@link ConnectionResult#SUCCESS} when the Google Play services app is installed,
     * {@link ConnectionResult#SERVICE_MISSING} when it is not
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo(GMS_PACKAGE, 0);
            return ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    /** True for the errors the user can fix by installing, updating or enabling the app. */
    public static boolean isUserRecoverableError(int errorCode) {
        switch (errorCode) {
            case ConnectionResult.SERVICE_MISSING:
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
            case ConnectionResult.SERVICE_DISABLED:
                return true;
            default:
                return false;
        }
    }

    /**
     * A dialog saying this app needs Google Play services. Its positive button opens the store
     * page of the app (or its settings page when it is disabled) through
     * activity.startActivityForResult(intent, requestCode).
     */
    public static AlertDialog getErrorDialog(int errorCode, final Activity activity, final int requestCode) {
        String message;
        final Intent intent;
        if (errorCode == ConnectionResult.SERVICE_DISABLED) {
            message = "This app needs Google Play services, which is disabled on this device. Enable it to continue.";
            intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + GMS_PACKAGE));
        } else {
            if (errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
                message = "This app needs a newer version of Google Play services. Update it to continue.";
            } else {
                message = "This app needs Google Play services, which is not installed on this device.";
            }
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + GMS_PACKAGE));
        }

        return new AlertDialog.Builder(activity)
                .setTitle("Google Play services")
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            activity.startActivityForResult(intent, requestCode);
                        } catch (ActivityNotFoundException e) {
                            // No store or settings screen to open.
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
