/*
 * Runs the login screen and picks one of two sign-in flows at startup: when a raw resource named
 * "profile" exists, the B2C flow shows permission screens and then signs in automatically with the
 * group ID read from that XML; otherwise the B2B form posts an account and password. Both requests
 * report back through the one shared mProcessor callback, which checks the envelope and inner
 * result codes, compares versions and starts MainActivity before finishing. The home URL, user
 * model, app list, group ID and versions that the B2C response stores in fields are read again
 * when the optional update dialog is cancelled, so that response must arrive before that button is
 * used. A settings popup and a QR scan both write the server URL into AppConfig, and every request
 * URL is built from it.
 */
package com.velravo.fsmobileticket;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.velravo.fsmobileticket.common.ConfirmDialog;
import com.velravo.fsmobileticket.common.HTTPConnectionHelper;
import com.velravo.fsmobileticket.common.KaonEncrypt;
import com.velravo.fsmobileticket.common.KaonHttpResult;
import com.velravo.fsmobileticket.common.MeerueLog;
import com.velravo.fsmobileticket.common.MeeruePopup;
import com.velravo.fsmobileticket.common.MeerueUtils;
import com.velravo.fsmobileticket.common.SharedPreferenceHelper;
import com.velravo.fsmobileticket.scanner.ScannerActivity;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class LoginActivity extends Activity implements View.OnClickListener {
    /**
     * The tag is the class's simple name prefixed with "##", which keeps this screen's log lines
     * easy to filter.
     */
    private static final String TAG = "##" + LoginActivity.class.getSimpleName();

    private EditText mEditID;
    private EditText mEditPassword;
    private View mSiginBtn;
    private View mProgress;
    private EditText mEditEngine;
    private EditText mEditPortal;
    private MeeruePopup mSettingsPopup;
    private MeeruePopup mConfirmPopup;

    private String mVersion;
    private String mCurrentVersion;
    private String mDownLoadUrl;
    private String mAppList;
    private String mExecuteUrl;

    private AlertDialog.Builder builder;
    private String mHomeUrl;
    private String mUserModel;
    private String mGroupID;

    /**
     * These confirm IDs are handed to ConfirmDialog and read back through getConfirmID() in
     * onClick, which is how an OK or Cancel tap knows which action to take.
     */
    private final int CONFIRM_QR_SETTING = 100;
    private final int CONFIRM_WRONG_VERSION = 101;
    private final int CONFIRM_EXIT = 102;
    private final int CONFIRM_UPDATE_TYPE = 103;
    /**
     * Request codes for the QR scanner result and for the runtime permission callback.
     */
    private final int RequestID_QRScan = 1000;
    private final int RequestID_Permission = 1001;


    public XmlPullParserFactory xmlPullParserFactory;
    /**
     * Holds the "id,name" string that onXml builds from the profile resource; onB2CSignIn splits
     * it.
     */
    String xmlValues;
    private String[] returnData;
    private String mName;

    @TargetApi(Build.VERSION_CODES.M)
    private void checkPermission() {
        MeerueLog.i(TAG, "permission");
        initPermissionDone = AppConfig.getInstance(getApplicationContext()).getInitPermission("initPermission");
        if (isNativeCalled) initPermissionDone = false;
        if (!initPermissionDone) {
            initPermission(isNativeCalled);
        } else {
            onB2CSignIn();
        }
    }
    InitPermissionFragment initPermissionFragment;
    FragmentManager initFragmentManager;
    FragmentTransaction initFragmentTransaction;
    boolean initPermissionDone = false;
    /**
     * Adds a fresh permission fragment into root_layout and hands it this activity and the
     * native-call flag.
     */
    public void initPermission(boolean isNativeCalled) {
        initPermissionFragment = new InitPermissionFragment();
        initPermissionFragment.setContext(this);
        initPermissionFragment.setIsNativeCalled(isNativeCalled);
        initFragmentManager = getFragmentManager();
        initFragmentTransaction = initFragmentManager.beginTransaction();
        initFragmentTransaction.add(R.id.root_layout, initPermissionFragment);
        initFragmentTransaction.commit();
    }

    /**
     * Builds the same fragment as initPermission, but takes the native-call flag from the field
     * instead of from a parameter.
     */
    public void reloadPermission(){
        initPermissionFragment = new InitPermissionFragment();
        initPermissionFragment.setContext(this);
        initPermissionFragment.setIsNativeCalled(isNativeCalled);
        initFragmentManager = getFragmentManager();
        initFragmentTransaction = initFragmentManager.beginTransaction();
        initFragmentTransaction.add(R.id.root_layout, initPermissionFragment);
        initFragmentTransaction.commit();
    }

    PermissionAcceptFragment acceptPermissionFragment;
    FragmentManager acceptFragmentManager;
    FragmentTransaction acceptFragmentTransaction;
    public void acceptPermission(boolean isNativeCalled, boolean useCameraPermission, boolean useStoragePermission) {
        // The init screen is removed and its reference cleared before the accept screen is added,
        // so the removal runs at most once for each init screen shown.
        if(initPermissionFragment != null){
            initFragmentManager.beginTransaction().remove(initPermissionFragment).commit();
            initPermissionFragment = null;
        }
        // The accept screen is told which of the camera and storage permissions it should present.
        acceptPermissionFragment = new PermissionAcceptFragment();
        acceptPermissionFragment.setContext(this);
        acceptPermissionFragment.setIsNativeCalled(isNativeCalled);
        acceptPermissionFragment.setUsePermission(useCameraPermission, useStoragePermission);
        acceptFragmentManager = getFragmentManager();
        acceptFragmentTransaction = acceptFragmentManager.beginTransaction();
        acceptFragmentTransaction.add(R.id.root_layout, acceptPermissionFragment);
        acceptFragmentTransaction.commit();
    }

    /**
     * Walks the parser events to the end of the document and takes the text of each start tag
     * named "id" or "name", so a later tag with the same name overwrites an earlier one. For
     * example, <id>G1</id><name>Shop</name> returns "G1,Shop". A tag that never appears adds
     * "null" to the string, because Java concatenation turns a null field into that word.
     */
    private String getLoadedXmlValues(XmlPullParser parser) throws IOException, XmlPullParserException {
        int event = parser.getEventType();
        Entity info = new Entity();
        while (event != XmlPullParser.END_DOCUMENT) {
            // getName() is null for events that are not tags, but it is only dereferenced inside
            // the START_TAG case.
            String tagName = parser.getName();
            switch (event) {
                case XmlPullParser.START_TAG:
                    if (tagName.equals("id")) {
                        info.id = parser.nextText();
                    } else if (tagName.equals("name")) {
                        info.name = parser.nextText();
                    }

                    break;
            }
            event = parser.next();
        }
        return info.id+","+info.name;
    }

    /**
     * Parses the raw profile resource into xmlValues. A parse or I/O error is only printed, which
     * leaves xmlValues as it was before the call.
     */
    private void onXml() {
        try {
            MeerueLog.i(TAG, "onXml() start");
            xmlPullParserFactory = XmlPullParserFactory.newInstance();
            xmlPullParserFactory.setNamespaceAware(false);
            XmlPullParser xmlPullParser = xmlPullParserFactory.newPullParser();
            InputStream input = returnXmlInputStream();
            // A null encoding lets the parser work out the encoding from the stream itself.
            xmlPullParser.setInput(input, null);
            xmlValues = getLoadedXmlValues(xmlPullParser);
            input.close();
            MeerueLog.i(TAG, "onXml() -> returnedStringValue : " + xmlValues);
            MeerueLog.i(TAG, "onXml() end");

        } catch (XmlPullParserException error) {
            error.printStackTrace();
        } catch (IOException error) {
            error.printStackTrace();
        }
    }

    /**
     * Returns null when the resource cannot be opened; the exception is printed, not rethrown.
     */
    private InputStream returnXmlInputStream() {
        InputStream is = null;
        try {
            is = getResources().openRawResource(R.raw.profile);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return is;
    }

    /**
     * A single Configuration object whose locale the B2C response sets before it is applied to the
     * resources.
     */
    Configuration localeConfiguration = new Configuration();
    private boolean isNativeCalled = false;
    /**
     * One callback serves both login requests; requestID, the value passed to execute(), decides
     * which branch handles the result.
     */
    private HTTPConnectionHelper.HttpProcessor mProcessor = new HTTPConnectionHelper.HttpProcessor() {

        @Override
        public void handleResponse(KaonHttpResult result) {

            switch (result.requestID) {
                // B2C login (publicApps)
                case HTTPConnectionHelper.Request_B2C_Login:
                    Log.d(TAG, "HTTPConnectionHelper.Request_B2C_Login handleResponse: ");
                    try {
                        String resultStr = result.resultData;
                        JSONObject jsonObj = new JSONObject(resultStr);
                        // The outer envelope must carry "result" equal to "OK"; anything else
                        // shows the generic login-failure dialog and stops.
                        if (!jsonObj.getString("result").equals("OK")) {
                            new ConfirmDialog(LoginActivity.this, 0, getString(R.string.login_fail), LoginActivity.this).show();
                            return;
                        }

                        jsonObj = jsonObj.getJSONObject("value");
                        // The inner result code decides what follows: 20484 shows a dialog with
                        // CONFIRM_EXIT, whose OK finishes the activity, any other non-zero code
                        // shows a failure dialog, and only 0 continues.
                        int loginResult = jsonObj.getInt("result");
                        if (loginResult == 20484) {//not permitted user
                            new ConfirmDialog(LoginActivity.this, CONFIRM_EXIT, "You don't have authority to execuete Meerue Apps", LoginActivity.this).setCancelButtonVisibility(View.GONE).show();
                            return;
                        } else if (loginResult != 0) {
                            new ConfirmDialog(LoginActivity.this, 0, getString(R.string.login_fail)).setCancelButtonVisibility(View.GONE).show();
                            return;
                        }

                        // appInfo supplies updateType, version and the download path used below.
                        JSONObject jsonObject = jsonObj.getJSONObject("appInfo");
                        int updateType = jsonObject.getInt("updateType");
                        mHomeUrl = jsonObj.getString("homeURL");
                        // A home URL that starts with "/" is made absolute against the saved
                        // server URL, which already ends in "/". That is why the leading slash is
                        // dropped: "base/" plus "/home" gives "base/home".
                        if (mHomeUrl.startsWith("/")) {
                            mHomeUrl = AppConfig.getInstance(LoginActivity.this).getServerURL() + mHomeUrl.substring(1);
                        }
                        mUserModel = jsonObj.getString("userModel");
                        mAppList = jsonObj.getString("appList");

                        try {
                            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
                            mVersion = info.versionName;
                            mCurrentVersion = jsonObject.getString("version");
                            Log.d(TAG, "handleResponse: mVersion : " + mVersion);
                            Log.d(TAG, "handleResponse: mCurrentVersion : " + mCurrentVersion);
                            Log.d(TAG, "handleResponse: updateType : " + updateType);

                            Log.d(TAG, "handleResponse: language : " + SharedPreferenceHelper.getSharedPreferenceString(getApplicationContext(), "language", ""));

                            // An empty saved language falls back to the device language. Only "ko"
                            // selects Korean and any other value selects English, and
                            // updateConfiguration makes the getString calls below use that locale.
                            String deviceSetLang = SharedPreferenceHelper.getSharedPreferenceString(getApplicationContext(), "language", "");
                            String lang = deviceSetLang.equals("") ? getDeviceLanguage() : deviceSetLang;
                            if (lang.equals("ko"))
                                localeConfiguration.locale = Locale.KOREAN;
                            else
                                localeConfiguration.locale = Locale.ENGLISH;
                            getResources().updateConfiguration(localeConfiguration, getResources().getDisplayMetrics());

                            // The server version is compared as an exact string with the installed
                            // versionName. When they differ, updateType 1 shows an update prompt
                            // with no cancel button, 2 shows one that can be cancelled, and any
                            // other type falls through to MainActivity.
                            if (!jsonObject.getString("version").equals(mVersion)) {
                                mDownLoadUrl = jsonObject.getString("path");
                                if (updateType == 1) {
                                    new ConfirmDialog(LoginActivity.this, CONFIRM_UPDATE_TYPE, getString(R.string.confirm_version_mismatch), LoginActivity.this).setCancelButtonVisibility(View.GONE).show();
                                    return;
                                } else if (updateType == 2) {
                                    new ConfirmDialog(LoginActivity.this, CONFIRM_UPDATE_TYPE, getString(R.string.confirm_version_mismatch), LoginActivity.this).setCancelButtonVisibility(View.VISIBLE).show();
                                    return;
                                }
                            }
                        } catch (Exception e) {
                        }
                        // Reached when the versions match, when updateType is neither 1 nor 2, or
                        // when anything in the block above threw. mDownLoadUrl is only set on a
                        // version mismatch, so "edu" may be null here.
                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                        intent.putExtra("hu", mHomeUrl);
                        intent.putExtra("um", mUserModel);
                        intent.putExtra("al", mAppList);
                        intent.putExtra("id", mGroupID);
                        intent.putExtra("ver", mCurrentVersion);
                        intent.putExtra("edu", mDownLoadUrl);
                        if (mExecuteUrl != null) intent.putExtra("executeUrl", mExecuteUrl);
                        startActivity(intent);

                        // Finishing removes the login screen, so Back from MainActivity does not
                        // return to it.
                        finish();

                    } catch (JSONException e) {
                        e.printStackTrace();
                        new ConfirmDialog(LoginActivity.this, 0, getString(R.string.login_fail), LoginActivity.this).show();
                    }
                    break;
                // B2B sign-in
                case HTTPConnectionHelper.Request_Login:

                    // The form is re-enabled before any result dialog, so a failed attempt can be
                    // retried.
                    stopSignInProgress();
                    try {
                        String resultStr = result.resultData;
                        JSONObject jsonObj = new JSONObject(resultStr);
                        if (!jsonObj.getString("result").equals("OK")) {
                            new ConfirmDialog(LoginActivity.this, 0, getString(R.string.login_fail), LoginActivity.this).show();
                            return;
                        }


                        // The account is read from the input field when the response arrives, not
                        // from the value that was sent.
                        String resID = mEditID.getText().toString();

                        jsonObj = jsonObj.getJSONObject("value");
                        int loginResult = jsonObj.getInt("result");
                        if (loginResult == 20484) {//not permitted user
                            new ConfirmDialog(LoginActivity.this, CONFIRM_EXIT, "You don't have authority to execuete Meerue Apps", LoginActivity.this).setCancelButtonVisibility(View.GONE).show();
                            return;
                        } else if (loginResult != 0) {
                            new ConfirmDialog(LoginActivity.this, 0, getString(R.string.login_fail)).setCancelButtonVisibility(View.GONE).show();
                            return;
                        }

                        JSONObject jsonObject = jsonObj.getJSONObject("appInfo");

                        try {
                            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
                            mVersion = info.versionName;
                            mCurrentVersion = jsonObject.getString("version");
                            // On a mismatch the B2B path records the download path but shows no
                            // update prompt and does not pass it to MainActivity.
                            if (!jsonObject.getString("version").equals(mVersion)) {
                                mDownLoadUrl = jsonObject.getString("path");
                            }
                        } catch (Exception e) {
                        }


                        String hostUrl = jsonObj.getString("homeURL");
                        if (hostUrl.startsWith("/")) {
                            hostUrl = AppConfig.getInstance(LoginActivity.this).getServerURL() + hostUrl.substring(1);
                        }

                        // Same extras as the B2C path, except that "id" is the typed account, the
                        // URL and lists come straight from the JSON, and there is no "edu" or
                        // "executeUrl".
                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                        intent.putExtra("hu", hostUrl);
                        intent.putExtra("um", jsonObj.getString("userModel"));
                        intent.putExtra("al", jsonObj.getString("appList"));
                        intent.putExtra("id", resID);
                        intent.putExtra("ver", mCurrentVersion);
                        startActivity(intent);

                        finish();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        new ConfirmDialog(LoginActivity.this, 0, getString(R.string.login_fail), LoginActivity.this).show();
                    }

                    break;
            }
        }

        // Returns the language code of the application's current configuration locale.
        private String getDeviceLanguage() {
            return getApplicationContext().getResources().getConfiguration().locale.getLanguage();
        }

        @Override
        public void handleError(KaonHttpResult result) {
            Log.d("##", "handleError: result : " + result.errorMessage);
            // The request IDs match the values passed to execute(): Request_B2C_Login for B2C,
            // Request_Login for B2B. The B2B branch also re-enables the form before showing the
            // server's error text.
            switch (result.requestID) {
                // B2C login (publicApps)
                case HTTPConnectionHelper.Request_B2C_Login:
                    // Any B2C transport error shows one fixed message; the error text itself is
                    // only logged.
                    new ConfirmDialog(LoginActivity.this, 0, getString(R.string.text_popup_hankook_not_service), LoginActivity.this).setCancelButtonVisibility(View.GONE).show();
                    break;
                // B2B sign-in
                case HTTPConnectionHelper.Request_Login:
                    stopSignInProgress();
                    new ConfirmDialog(LoginActivity.this, 0, result.errorMessage, LoginActivity.this).setCancelButtonVisibility(View.GONE).show();
                    break;
            }
        }

    };

    /**
     * A plain holder for the two values read from the profile XML.
     */
    private class Entity {
        public String id;
        public String name;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            Intent intent = getIntent();
            isNativeCalled = intent.getBooleanExtra("isNativeCalled", false);
            init();
            if (intent.getStringExtra("executeUrl") != null)
                mExecuteUrl = intent.getStringExtra("executeUrl");
            MeerueLog.d(TAG, "onCreate() -> mExecuteUrl : " + mExecuteUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        MeerueLog.d(TAG, "onNewIntent");
    }

    private void init() {

        // The presence of the profile resource alone decides which layout and sign-in flow this
        // launch uses.
        if (isFileCheck())
            viewB2C();
        else
            viewB2B();

    }

    private void viewB2B() {
        // The B2B layout supplies the fields and buttons that the progress helpers and onSignIn
        // use.
        setContentView(R.layout.activity_login);

        mEditID = (EditText) findViewById(R.id.edit_id);
        mEditPassword = (EditText) findViewById(R.id.edit_password);
        mProgress = findViewById(R.id.progress);
        mSiginBtn = findViewById(R.id.signin);

    }


    private void viewB2C() {
        setContentView(R.layout.activity_login_b2c);
        // Both branches apply the same rule; from API level M onward it goes through
        // checkPermission, which is marked for that level.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            initPermissionDone = AppConfig.getInstance(getApplicationContext()).getInitPermission("initPermission");
            if (isNativeCalled) initPermissionDone = false;
            if (!initPermissionDone) {
                initPermission(isNativeCalled);
            } else {
                onB2CSignIn();
            }
        } else {
            checkPermission();
        }

    }

    /**
     * Uses reflection over the generated R.raw class and returns true as soon as a field named
     * "profile" is found. Each field name checked is logged, and a reflection failure counts as
     * not found.
     */
    private boolean isFileCheck() {
        try {
            Field[] ID_Fields = R.raw.class.getFields();
            for (int count = 0; count < ID_Fields.length; count++) {
                MeerueLog.i(TAG, "field[" + count + "] : " + ID_Fields[count].getName());
                if (ID_Fields[count].getName().equals("profile")) {
                    MeerueLog.i(TAG, "isFileCheck() -> exists");
                    return true;
                }
            }
        } catch (Exception error) {
            error.printStackTrace();
            return false;
        }
        return false;
    }

    /**
     * Shows the spinner and locks the form, but only when the spinner is hidden, so a repeated
     * call does nothing. stopSignInProgress undoes it.
     */
    private void startSignInProgress() {
        if (mProgress.getVisibility() == View.GONE) {
            mProgress.setVisibility(View.VISIBLE);
            mEditID.setEnabled(false);
            mEditPassword.setEnabled(false);
            mSiginBtn.setEnabled(false);
        }
    }

    /**
     * Mirror of startSignInProgress: it acts only while the spinner is visible.
     */
    private void stopSignInProgress() {
        if (mProgress.getVisibility() == View.VISIBLE) {
            mProgress.setVisibility(View.GONE);
            mEditID.setEnabled(true);
            mEditPassword.setEnabled(true);
            mSiginBtn.setEnabled(true);
        }
    }

    public void onB2CHome(View v) {
        onB2CSignIn();
    }

    /**
     * Re-reads the profile on every call and splits it on commas, so "G1,Shop" gives group "G1"
     * and name "Shop". The profile must yield at least two pieces; a third piece, from a comma
     * inside the name, is ignored.
     */
    public void onB2CSignIn() {
        onXml();
        returnData = xmlValues.split(",");

        mGroupID = returnData[0];
        mName = returnData[1];

        MeerueLog.i(TAG, "mGroupID : " + mGroupID);
        MeerueLog.i(TAG, "mName : " + mName);

        // The endpoint path is appended directly to the server URL, which relies on the trailing
        // "/" that both the settings popup and the QR import add.
        HTTPConnectionHelper connectionHelper = new HTTPConnectionHelper(LoginActivity.this, AppConfig.getInstance(LoginActivity.this).getServerURL() + "App/MEERUEAppApi/publicApps", mProcessor);
        connectionHelper.addParameter("packageName", getPackageName());
        connectionHelper.addParameter("os", "Android");
        connectionHelper.addParameter("model", MeerueUtils.getModelName());
        connectionHelper.addParameter("osVersion", Build.VERSION.RELEASE);
        connectionHelper.addParameter("manufacturer", Build.MANUFACTURER);
        connectionHelper.addParameter("isAgent", "true");
        connectionHelper.addParameter("groupID", mGroupID);
        connectionHelper.setMethod("POST");
        // Request_B2C_Login routes the response to the B2C branch of mProcessor.
        connectionHelper.execute(HTTPConnectionHelper.Request_B2C_Login);
        return;
    }

    // b2b signIn
    public void onSignIn(View v) {
        // A visible spinner means a request is already in flight, so repeated taps are ignored.
        if (mProgress.getVisibility() == View.VISIBLE) {
            return;
        }

        // Both fields must be non-empty before anything is sent.
        if (mEditID.getText() == null || mEditID.getText().length() == 0 || mEditPassword.getText() == null || mEditPassword.getText().length() == 0) {
            new ConfirmDialog(LoginActivity.this, 0, getString(R.string.login_check_guide)).setCancelButtonVisibility(View.GONE).show();
            return;
        }

        // The form stays locked until mProcessor calls stopSignInProgress in either its response
        // or its error branch.
        startSignInProgress();

        HTTPConnectionHelper connectionHelper = new HTTPConnectionHelper(LoginActivity.this, AppConfig.getInstance(LoginActivity.this).getServerURL() + "App/MEERUEAppApi/SignIn", mProcessor);
        connectionHelper.addParameter("account", mEditID.getText().toString());
        connectionHelper.addParameter("password", mEditPassword.getText().toString());
        connectionHelper.addParameter("packageName", getPackageName());
        connectionHelper.addParameter("os", "Android");
        connectionHelper.addParameter("osVersion", Build.VERSION.RELEASE);
        connectionHelper.addParameter("model", MeerueUtils.getModelName());
        connectionHelper.addParameter("manufacturer", Build.MANUFACTURER);
        connectionHelper.addParameter("isAgent", "true");

        connectionHelper.setMethod("POST");
        // Request_Login routes the response to the B2B branch of mProcessor.
        connectionHelper.execute(HTTPConnectionHelper.Request_Login);
    }

    /**
     * The first call inflates the settings view into root_layout and wraps it in the popup. Later
     * calls refill both fields from AppConfig, so edits that were cancelled are dropped, and show
     * the popup again if it is hidden.
     */
    public void onSettings(View v) {
        if (mSettingsPopup == null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.popup_settings, (ViewGroup) findViewById(R.id.root_layout));
            view = view.findViewById(R.id.popup_root);
            mEditEngine = (EditText) view.findViewById(R.id.setting_input);
            mEditEngine.setText(AppConfig.getInstance(LoginActivity.this).getServerURL());
            mEditPortal = view.findViewById(R.id.setting_input_portal);
            mEditPortal.setText(AppConfig.getInstance(LoginActivity.this).getPortalURL());
            View btn = view.findViewById(R.id.setting_save);
            btn.setOnClickListener(this);
            btn.setTag(mEditEngine);
            btn.setTag(mEditPortal);
            btn = view.findViewById(R.id.setting_cancel);
            btn.setOnClickListener(this);
            mSettingsPopup = new MeeruePopup(LoginActivity.this, (ViewGroup) findViewById(R.id.root_layout), view);
        } else {
            mEditEngine = (EditText) mSettingsPopup.getView().findViewById(R.id.setting_input);
            mEditEngine.setText(AppConfig.getInstance(LoginActivity.this).getServerURL());
            mEditPortal = mSettingsPopup.getView().findViewById(R.id.setting_input_portal);
            mEditPortal.setText(AppConfig.getInstance(LoginActivity.this).getPortalURL());
            if (!mSettingsPopup.isShow()) {
                mSettingsPopup.showPopup();
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.qr_icon) {
            mSettingsPopup.hidePopup();
            new ConfirmDialog(LoginActivity.this, CONFIRM_QR_SETTING, getString(R.string.confirm_qr_setting), LoginActivity.this).show();
        } else if (view.getId() == R.id.setting_save) {
            // Both URLs are required. Each is stored with a trailing "/" added when it is missing,
            // for example "base" becomes "base/", because request URLs are built by appending a
            // path to it.
            if (mEditEngine.getText().length() == 0 || mEditPortal.getText().length() == 0) {
                new ConfirmDialog(LoginActivity.this, 0, getString(R.string.confirm_url_setting_failed)).setCancelButtonVisibility(View.GONE).show();
                return;
            }

            mSettingsPopup.hidePopup();

            String url = mEditEngine.getText().toString();
            if (!url.endsWith("/")) {
                url += "/";
            }
            AppConfig.getInstance(LoginActivity.this).setServerURL(url);

            String urlPortal = mEditPortal.getText().toString();
            if (!urlPortal.endsWith("/"))
                urlPortal += "/";
            AppConfig.getInstance(LoginActivity.this).setPortalURL(urlPortal);

        } else if (view.getId() == R.id.setting_cancel) {
            mSettingsPopup.hidePopup();
        } else if (view.getId() == R.id.confirm_ok) {
            ConfirmDialog dialog = (ConfirmDialog) view.getTag();
            if (dialog.getConfirmID() == CONFIRM_QR_SETTING) {
                dialog.dismiss();
                // The scanner is started for a result; onActivityResult passes the scanned text to
                // saveQRSettingInformation.
                Intent intent = new Intent(LoginActivity.this, ScannerActivity.class);
                startActivityForResult(intent, RequestID_QRScan);
            } else if(dialog.getConfirmID() == CONFIRM_WRONG_VERSION){
                dialog.dismiss();
                // Opens the download URL that the version check stored, then closes the login
                // screen.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mDownLoadUrl));
                startActivity(intent);
                finish();
            } else if (dialog.getConfirmID() == CONFIRM_EXIT) {
                // OK on the exit dialog closes the login screen.
                finish();
            } else if(dialog.getConfirmID() == CONFIRM_UPDATE_TYPE){
                dialog.dismiss();
                // Same as the wrong-version branch: it opens the stored download path and closes
                // the login screen.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mDownLoadUrl));
                startActivity(intent);
                finish();
            }
        } else if (view.getId() == R.id.confirm_cancel) {
            ConfirmDialog dialog = (ConfirmDialog) view.getTag();
            int id = dialog.getConfirmID();
            dialog.dismiss();
            // Cancel continues into MainActivity only for the optional update prompt. It uses the
            // fields stored by the B2C response, with the same extras as the direct path.
            if(id == CONFIRM_UPDATE_TYPE){
                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                intent.putExtra("hu", mHomeUrl);
                intent.putExtra("um", mUserModel);
                intent.putExtra("al", mAppList);
                intent.putExtra("id", mGroupID);
                intent.putExtra("ver", mCurrentVersion);
                intent.putExtra("edu", mDownLoadUrl);
                if (mExecuteUrl != null) intent.putExtra("executeUrl", mExecuteUrl);
                startActivity(intent);
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful QR scan is processed; a cancelled scan returns nothing to handle.
        if (requestCode == RequestID_QRScan && resultCode == RESULT_OK) {
            String ret = data.getStringExtra(ScannerActivity.EXTRA_RESULT);
            saveQRSettingInformation(ret);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void saveQRSettingInformation(String ret) {
        // Expected format: KaonSetting://<encrypted settings>

        if (ret == null || !ret.startsWith("KaonSetting://")) {
            MeerueLog.e("QRSetting", "QR code is not valid : " + (ret == null ? "null" : ret));
            new ConfirmDialog(LoginActivity.this, 1, getString(R.string.confirm_qr_setting_failed)).setCancelButtonVisibility(View.GONE).show();
            return;
        }

        // Drops the scheme prefix checked above, which is 14 characters long, leaving the
        // encrypted payload.
        String encrypted = ret.substring(14);
        String strSetting;
        try {
            strSetting = KaonEncrypt.dec(encrypted);
        } catch (Exception e) {
            MeerueLog.e("QRSetting", "QR code is not valid: " + ret);
            MeerueLog.e("QRSetting", "\t" + e.toString());
            new ConfirmDialog(LoginActivity.this, 1, getString(R.string.confirm_qr_setting_failed)).setCancelButtonVisibility(View.GONE).show();
            return;
        }

        // The decrypted text must be exactly "name;url" with a URL starting with "http". Index 0
        // is only shown to the user; index 1 becomes the server URL, saved with a trailing "/" as the
        // settings popup saves it.
        String[] qrData = strSetting.split(";");
        if (qrData.length != 2 || !qrData[1].startsWith("http")) {
            MeerueLog.e("QRSetting", "QR code is not valid : " + (ret == null ? "null" : ret));
            MeerueLog.e("QRSetting", "\t" + strSetting);
            new ConfirmDialog(LoginActivity.this, 1, getString(R.string.confirm_qr_setting_failed)).setCancelButtonVisibility(View.GONE).show();
            return;
        }
        // The trailing "/" is added here, before the comparison, so a URL that differs only by
        // that slash counts as equal to the saved one.
        if (!qrData[1].endsWith("/")) {
            qrData[1] += "/";
        }

        // The URL is written only when it differs from the saved one, and a false return from
        // setServerURL is shown as a failure.
        if (!qrData[1].equals(AppConfig.getInstance(LoginActivity.this).getServerURL())) {
            if (!AppConfig.getInstance(LoginActivity.this).setServerURL(qrData[1])) {
                new ConfirmDialog(LoginActivity.this, 1, "Failed to save").setCancelButtonVisibility(View.GONE).show();
                return;
            }
        }

        // The success dialog shows the confirmation text, then the QR name and URL, each on its
        // own line.
        strSetting = getString(R.string.confirm_qr_setting_done);
        strSetting += "\n" + qrData[0] + "\n" + qrData[1];

        new ConfirmDialog(LoginActivity.this, 1, strSetting).show();
    }

    /**
     * Starts the same B2C sign-in as the home button.
     */
    public void onStartVelravo() {
        onB2CSignIn();
    }

    @Override
    public void onRequestPermissionsResult(int requestCodes, String[] permissions, int[] grantResults) {
        // The permission result is only logged. grantResults[0] assumes at least one entry for
        // this request code.
        if (requestCodes == RequestID_Permission) {
            int grantResult = grantResults[0];
            try {
                if (grantResult == PackageManager.PERMISSION_GRANTED) {
                    MeerueLog.i(TAG, "RequestID_Permission Permission Granted.");
                } else {
                    MeerueLog.i(TAG, "RequestID_Permission Permission Denied.");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void permissionDialog(Activity activity) {
        // OK opens the system details page for this package and closes the login screen. If that
        // intent fails, it falls back to the general app list and still closes. Cancel just
        // closes.
        builder = new AlertDialog.Builder(LoginActivity.this);
        builder.setMessage(R.string.text_for_permission)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                    .setData(Uri.parse("package:" + getPackageName()));
                            startActivity(intent);
                            finish();
                        } catch (Exception error) {
                            error.printStackTrace();
                            Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                            startActivity(intent);
                            finish();
                        }

                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                }).create().show();
    }
}
