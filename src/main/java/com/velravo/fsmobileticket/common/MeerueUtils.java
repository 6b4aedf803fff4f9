/*
 * Static helpers shared across the app: JSON string escaping, dotted version comparison, package
 * and device lookups, byte-size formatting, connectivity checks, tablet detection, soft-keyboard
 * control and toasts. Two static fields hold shared state. One is a ConnectivityManager fetched
 * once and reused by the Wi-Fi and mobile checks. The other is the last toast shown, which is
 * cancelled before each new one so that toasts replace each other instead of queuing.
 */
package com.velravo.fsmobileticket.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class MeerueUtils {
	private static ConnectivityManager connMgr = null;
    private static Toast toast = null;
    
    /**
     * Backslashes are escaped first so that the backslashes added for quotes, newlines and tabs
     * are not doubled again. Null or empty input yields an empty string. Example: a"b becomes
     * a\"b.
     */
    public static String addSlashes4Json(String p_strData) {
    	if (isNullOrEmpty(p_strData)) return "";
    	
    	return p_strData.replace("\\", "\\\\")
    			.replace("\"", "\\\"")
    			.replace("\n", "\\n")
    			.replace("\t", "\\t");
    }
    
    /**
     * Returns 1, -1 or 0 by comparing dot-separated numeric parts from left to right, after every
     * character other than digits and dots is stripped. A missing part counts as 0. Each part must
     * be non-empty, because parseInt throws NumberFormatException on an empty part. Example:
     * "v1.2" vs "1.2.0" gives [1,2] vs [1,2,0], and the third part is 0 vs 0, so the result is 0.
     * For "1.10" vs "1.9", 10 > 9, so the result is 1.
     */
    public static int compareStringVersion(String version1, String version2) {
    	String tmpver1 = version1.replaceAll("[^0-9\\.]", "");
    	String tmpver2 = version2.replaceAll("[^0-9\\.]", "");
    	String[] verip1 = tmpver1.split("\\.");
    	String[] verip2 = tmpver2.split("\\.");
    	int compared = 0;
    	int maxNo = verip1.length > verip2.length ? 
    			verip1.length : verip2.length;
    	for (int i=0; i<maxNo; i++) {
    		int data1 = verip1.length > i ? 
    				Integer.parseInt(verip1[i], 10) : 0;
    		int data2 = verip2.length > i ? 
    				Integer.parseInt(verip2[i], 10) : 0;
    		if (data1 > data2) { compared = 1; break; }
    		if (data1 < data2) { compared = -1; break; }
    	}
    	return compared;
    }
    	
	/**
	 * Returns the version name of this app's own package. Any lookup failure is printed and yields
	 * null, whereas getVersionName returns an empty string in that case.
	 */
	public static String getAppVersionInfo(Context context) {
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return pi.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Sizes the array from File.length() and reads into it. The file is deleted when makeToDelete
	 * is set, and only after a successful read and close. Open or read failures are logged and
	 * return null.
	 */
	public static byte[] getBytesFromFile(String fileName, boolean makeToDelete) {
		byte[] data = null;
		
		File file = new File(fileName);
		int length = (int)file.length();
		data = new byte[length];
		BufferedInputStream bInputStream = null;
		
		try {
			bInputStream = new BufferedInputStream(new FileInputStream(file));
			bInputStream.read(data, 0, length);
			bInputStream.close();
			if (makeToDelete) file.delete();
			return data;
		} catch (FileNotFoundException e) {
			MeerueLog.e("MeerueUtils", e.toString());
		} catch (IOException e) {
			MeerueLog.e("MeerueUtils", e.toString());
		}
		
		return null;
	}
	
    /**
     * Caches the manager on first use. Later calls ignore their context argument.
     */
    private static ConnectivityManager getConnMgr(Context context) {
    	if (connMgr == null) {
    		connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	}
    	return connMgr;
    }
    
    public static String getImei(Context context) {
    	return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
    }
    
	/**
	 * Rounds to decimalDegree places by scaling with 10^decimalDegree around Math.round. Example:
	 * 1536 bytes at 2 places gives 1.5 * 100 = 150, then 150 / 100 = 1.5, so the result is "1.5K".
	 */
	public static String getKiloBytes(long data, int decimalDegree) {
		double v = Math.pow(10, decimalDegree);
		return Double.toString(Math.round(data / 1024.0 * v) / v) + "K";
	}
	
	public static String getManufacturer() {
		return Build.MANUFACTURER;
	}
	
	/**
	 * Uses the same rounding as getKiloBytes with a 1024*1024 divisor. Example: 3,145,728 bytes at
	 * 2 places gives 300 / 100, so the result is "3.0M".
	 */
	public static String getMegaBytes(long data, int decimalDegree) {
		double v = Math.pow(10, decimalDegree);
		return Double.toString(Math.round(data / 1024.0 / 1024.0 * v) / v) + "M";
	}
	
	public static String getModelName() {
		String maker = Build.MANUFACTURER;
		String model = Build.MODEL;
		// Drops the manufacturer when the model starts with it. Example: maker "Maker" and model
		// "Maker X1" give "X1". replace removes every occurrence, not just the leading one.
		return (model.startsWith(maker) ? model.replace(maker, "").trim() : model);
	}

	public static String getPhoneNumber(Context context) {
		return "";
	}
	
	/**
	 * A null packageName means this app's own package. An unknown package gives -1.
	 */
	public static int getVersionCode(Context context, String packageName) {
		try {
			String basePackageName = context.getPackageName();
			PackageInfo pi = context.getPackageManager().getPackageInfo(
					packageName == null ? basePackageName : packageName, 0);
			return pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return -1;
		}
	}
	
	/**
	 * Does the same lookup as getVersionCode but returns the version name, or an empty string for
	 * an unknown package.
	 */
	public static String getVersionName(Context context, String packageName) {
		try {
			String basePackageName = context.getPackageName();
			PackageInfo pi = context.getPackageManager().getPackageInfo(
					packageName == null ? basePackageName : packageName, 0);
			return pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
	
	public static String getWifiMacAddress(Context context) {
		return ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
	}
	
	/**
	 * Hides the soft keyboard for the field's window. With lostFocus set, it also hides the cursor
	 * and makes the field unfocusable; showKeypad reverses those three settings.
	 */
	public static void hideKeypad(Context context, EditText editObj, boolean lostFocus) {
		InputMethodManager imm = (InputMethodManager) 
				context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editObj.getWindowToken(), 0);
		
		if (lostFocus) {
			editObj.setCursorVisible(false);
			editObj.setFocusable(false);
			editObj.setFocusableInTouchMode(false);
		}
	}
	
    /**
     * Any exception from the lookup counts as not installed, not only a missing package.
     */
    public static boolean isInstalledPackage(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (Exception e) {
			return false;
		}
    }
	
    public static boolean isMobileActive(Context context) {
		NetworkInfo networkInfo = getConnMgr(context).getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		return networkInfo != null && networkInfo.isConnected();
    }
    
    /**
     * Wi-Fi is checked first, and mobile is checked only when Wi-Fi is not connected.
     */
    public static boolean isNetworkActive(Context context) {
        return isWiFiActive(context) || isMobileActive(context);
    }
    
    public static boolean isNullOrEmpty(String val) {
    	return val == null || val.isEmpty();
    }
    
	/**
	 * Masks out the screen-size bits of screenLayout; the large size and above count as a tablet.
	 */
	public static boolean isTablet(Context context) {
		int layoutSize = context.getResources().getConfiguration().screenLayout & 
				Configuration.SCREENLAYOUT_SIZE_MASK;
		return layoutSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	
	public static boolean isTablet2(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		// physical screen size in inches from pixels and per-axis dpi
		float hi = dm.heightPixels / dm.ydpi;
		float wi = dm.widthPixels / dm.xdpi;
		double screenInches = Math.sqrt(wi * wi + hi * hi);
		
		// Example: 1080x1920 px at 400 dpi on both axes gives 2.7 and 4.8 inches, a diagonal of
		// about 5.5 inches, so the device is not a tablet.
		return screenInches >= 6.5;
	}

    public static boolean isWiFiActive(Context context) {
		NetworkInfo networkInfo = getConnMgr(context).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return networkInfo.isConnected();
    }
	
	public static void longToast(Context context, String msgstr) {
        makeToast(context, msgstr, Toast.LENGTH_LONG);
	}
	
	/**
	 * Cancelling the previous toast first means a quick series of messages shows only the latest
	 * one.
	 */
	private static void makeToast(Context context, String msgstr, int length) {
		if (toast != null) { 
			toast.cancel();
		}
		toast = Toast.makeText(context, msgstr, length);
        toast.show();
	}
	
	public static void shortToast(Context context, String msgstr) {
        makeToast(context, msgstr, Toast.LENGTH_SHORT);
	}
	
	/**
	 * Restores the cursor and focusability that hideKeypad cleared, then requests focus; it does
	 * not call the input method manager itself.
	 */
	public static void showKeypad(EditText editObj) {
		editObj.setCursorVisible(true);
		editObj.setFocusable(true);
		editObj.setFocusableInTouchMode(true);
		editObj.requestFocus();
	}
}
