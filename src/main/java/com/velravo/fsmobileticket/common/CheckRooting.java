package com.velravo.fsmobileticket.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;

/**
 * Rooted-device check made before the main screen opens.
 */
public class CheckRooting {
	private static final String TAG = "CheckRooting";

	// Places where a su binary or the Superuser app is left on a rooted device.
	private static final String[] ROOT_FILES = {
			"/system/app/Superuser.apk",
			"/system/app/SuperSU.apk",
			"/sbin/su",
			"/system/bin/su",
			"/system/xbin/su",
			"/system/sd/xbin/su",
			"/system/bin/failsafe/su",
			"/data/local/su",
			"/data/local/bin/su",
			"/data/local/xbin/su",
			"/su/bin/su"
	};

	// Root manager apps.
	private static final String[] ROOT_PACKAGES = {
			"com.noshufou.android.su",
			"eu.chainfire.supersu",
			"com.koushikdutta.superuser",
			"com.topjohnwu.magisk"
	};

	/**
	 * @return true when the device looks rooted: a build signed with test keys, a su binary or
	 * Superuser.apk in one of the usual places, or a root manager app installed.
	 */
	public static boolean checkRootingPhone(Context context) {
		String tags = Build.TAGS;
		if (tags != null && tags.contains("test-keys")) {
			MeerueLog.d(TAG, "build tags : " + tags);
			return true;
		}

		for (String path : ROOT_FILES) {
			try {
				if (new File(path).exists()) {
					MeerueLog.d(TAG, "found : " + path);
					return true;
				}
			} catch (SecurityException e) {
				// Not readable, so not counted.
			}
		}

		if (context != null) {
			PackageManager pm = context.getPackageManager();
			for (String packageName : ROOT_PACKAGES) {
				try {
					pm.getPackageInfo(packageName, 0);
					MeerueLog.d(TAG, "installed : " + packageName);
					return true;
				} catch (PackageManager.NameNotFoundException e) {
					// Not installed.
				}
			}
		}
		return false;
	}
}
