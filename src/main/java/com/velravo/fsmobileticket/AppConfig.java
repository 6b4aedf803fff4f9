/*
 * Keeps the app's server address, portal address, push registration ID and auth key in a private
 * SharedPreferences file and caches them in memory behind a lazily created singleton. getInstance
 * builds the object once and loads the cached values using the first Context it receives. Typed
 * setters write through one shared editor with a synchronous commit and update their cached field
 * only when that commit succeeds. The generic string and boolean accessors read and write any key
 * directly, with no cache.
 */
package com.velravo.fsmobileticket;

import android.content.Context;
import android.content.SharedPreferences;

public class AppConfig {

    //웹페이지 링크 저장소
    private final String MEERUE_DefaultAddress = "https://ticket-portal.example/";
    public final static String MEERUE_PortalAddress = "https://ticket-portal.example/portal/";
    public final static String MEERUE_ASTMDMAddress = "https://mdm-vendor.example/astmdm/common";


    public static final boolean isB2CDebug = false;

    //설정 저장 키
    public final static String Preference_PushData = "PPD";
    public final static String Preference_Push = "PP";
    public final static String Preference_ServerAddress = "KaonSA";
    public final static String Preference_PortalAddress = "KaonPA";
    public final static String Preference_GCMRegistrationID = "gcmID";
    public final static String Preference_AuthKey = "AK";

    public final static int PushProvider = 1;
    public final static boolean PushForDemo = true;

    private static AppConfig mInstance;
    private final String Preference_FileName = "MeerueConfig";

    private SharedPreferences mPreference;
    /**
     * Created on the first write by whichever setter runs first, then reused by every later
     * setter.
     */
    private SharedPreferences.Editor mEditor;

    private String mServerURL;
    private String mPortalURL;
    private String mGCMRegistrationID;
    private String mAuthKey;

    private AppConfig(Context context) {
    }

    /**
     * The context is used only on the first call; later calls return the existing instance and
     * ignore their argument.
     */
    public static AppConfig getInstance(Context context) {
        if(mInstance == null) {
            mInstance = new AppConfig(context);
            mInstance.loadAppData(context);
        }
        return mInstance;
    }

    public String getAuthKey() {
        return mAuthKey;
    }

    public String getGCMRegistrationID() {
        return mGCMRegistrationID;
    }

    /**
     * A type that was never stored reads as false.
     */
    public boolean getInitPermission(String type) {
        return mPreference.getBoolean(type, false);
    }

    public String getPortalURL() {
        return mPortalURL;
    }

    /**
     * A missing key reads as an empty string.
     */
    public String getPreferString(String key) {
        return mPreference.getString(key, "");
    }

    public String getServerURL() {
        return mServerURL;
    }


    /**
     * Returns at once once preferences are open, so repeated calls never reread the file. Absent
     * keys fall back to the default and portal addresses, an empty registration ID, and a null
     * auth key, so getAuthKey returns null until one is stored.
     */
    public void loadAppData(Context context) {
        if(mPreference != null) {
            return;
        }
        mPreference = context.getSharedPreferences(Preference_FileName, Context.MODE_PRIVATE);
        mServerURL = mPreference.getString(Preference_ServerAddress, MEERUE_DefaultAddress);
        mPortalURL = mPreference.getString(Preference_PortalAddress, MEERUE_PortalAddress);
        mGCMRegistrationID = mPreference.getString(Preference_GCMRegistrationID, "");
        mAuthKey = mPreference.getString(Preference_AuthKey, null);
    }

    /**
     * An equal non-null value returns true without writing; null never matches, so it is always
     * written. A failed commit returns false and keeps the previous cached key.
     */
    public boolean setAuthKey(String auth) {
        if(auth != null && auth.equals(mAuthKey)) {
            return true;
        }
        if(mEditor == null) {
            mEditor = mPreference.edit();
        }
        mEditor.putString(Preference_AuthKey, auth);
        if(mEditor.commit()) {
            mAuthKey = auth;
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Follows the same rules as setAuthKey: unchanged returns true, and the cache changes only
     * after a successful commit.
     */
    public boolean setGCMRegistrationID(String registrationID) {
        if(registrationID != null && registrationID.equals(mGCMRegistrationID)) {
            return true;
        }
        if(mEditor == null) {
            mEditor = mPreference.edit();
        }
        mEditor.putString(Preference_GCMRegistrationID, registrationID);
        if(mEditor.commit()) {
            mGCMRegistrationID = registrationID;
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * The commit result is discarded, so a failed write goes unreported.
     */
    public void setInitPermission(String type, boolean permission) {
        if(mEditor == null) {
            mEditor = mPreference.edit();
        }
        mEditor.putBoolean(type, permission);
        mEditor.commit();
    }

    /**
     * Unlike the key setters, an unchanged URL returns false, so false means either "unchanged" or
     * "commit failed".
     */
    public boolean setPortalURL(String url) {
        if(url != null && url.equals(mPortalURL)) {
            return false;
        }
        if(mEditor == null) {
            mEditor = mPreference.edit();
        }
        mEditor.putString(Preference_PortalAddress, url);
        if(mEditor.commit()) {
            mPortalURL = url;
            return true;
        }
        else {
            return false;
        }
    }

    public void setPreferString(String key, String value) {
        if(mEditor == null) {
            mEditor = mPreference.edit();
        }
        mEditor.putString(key, value);
        mEditor.commit();
    }

    /**
     * Same rules as setPortalURL, for the server address.
     */
    public boolean setServerURL(String url) {
        if(url != null && url.equals(mServerURL)) {
            return false;
        }
        if(mEditor == null) {
            mEditor = mPreference.edit();
        }
        mEditor.putString(Preference_ServerAddress, url);
        if(mEditor.commit()) {
            mServerURL = url;
            return true;
        }
        else {
            return false;
        }
    }

}
