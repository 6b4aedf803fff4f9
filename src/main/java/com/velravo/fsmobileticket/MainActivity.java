/*
 * Hosts the app's single WebView and connects its pages to native features. A page calls
 * Bridge.jsToNative(name, json), and JSInterfaceRunnable runs each call on the UI thread through
 * one dispatch on the function name. Calls that expect an answer wait in mWebProcessorList and are
 * served one at a time. The head entry stays in place while the camera, gallery, crop, QR scanner,
 * permission prompts, uploads or push registration run; onResultWebProcessor then calls the page's
 * named callback with a JSON string, removes the head and starts the next entry. Navigation is
 * filtered in shouldOverrideUrlLoading, which keeps the home site inside the WebView and sends
 * phone, store, payment and intent: links to other apps, and every finished page load drops the
 * calls left over from the previous page.
 */
package com.velravo.fsmobileticket;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Browser;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.iid.FirebaseInstanceId;
import com.velravo.fsmobileticket.common.CheckRooting;
import com.velravo.fsmobileticket.common.ConfirmDialog;
import com.velravo.fsmobileticket.common.HTTPConnectionHelper;
import com.velravo.fsmobileticket.common.KaonEncrypt;
import com.velravo.fsmobileticket.common.KaonHttpResult;
import com.velravo.fsmobileticket.common.MeerueLog;
import com.velravo.fsmobileticket.common.MeeruePopup;
import com.velravo.fsmobileticket.common.MeerueUtils;
import com.velravo.fsmobileticket.common.SQLiteManager;
import com.velravo.fsmobileticket.common.ShakeEventListener;
import com.velravo.fsmobileticket.common.SharedPreferenceHelper;
import com.velravo.fsmobileticket.scanner.ScannerActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JavaScript must stay enabled, both for the Bridge interface and for the javascript: URLs this
 * class loads to answer the page; the annotation only silences the lint warning about enabling it
 * in initWebView.
 */
@SuppressLint("SetJavaScriptEnabled")
public class MainActivity extends Activity implements View.OnClickListener {
    /**
     * Request codes for startActivityForResult. onActivityResult tells the returning screen apart
     * by these values alone, so each must stay distinct from the others and from
     * PLAY_SERVICES_RESOLUTION_REQUEST.
     */
    private final int RequestID_CaptureFromCamera = 0x1000;
    private final int RequestID_CaptureFromGallery = 0x1001;
    private final int RequestID_CropFromCamera = 0x1002;
    private final int RequestID_QRScan = 0x1003;
    private final int RequestID_MyInfo = 0x1004;
    private final int RequestID_LaunchCustomApp = 0x1005;
    private final int RequestID_LaunchCustomAppWithUrl = 0x1008;
    private final int RequestID_Language = 0x1009;

    /**
     * Request code whose result is answered in onActivityResult with whether any location provider
     * is switched on.
     */
    private final int RequestID_GPS = 0x1006;

    /**
     * Request code for the combined storage-and-camera request made before a capture; a full grant
     * resumes the capture with the saved cameraType.
     */
    private final int RequestID_Permission = 0x1007;

    /**
     * Request codes for the single-permission checks asked for by the page's "permission" call;
     * each grant or denial becomes resultCode 0 or 1 for the queued call.
     */
    private final int PERMISSION_REQUEST_READ_PHONE_STATE = 0x5000;
    private final int PERMISSION_REQUEST_CAMERA = 0x5001;
    private final int PERMISSION_REQUEST_STORAGE = 0x5002;
    private final int PERMISSION_REQUEST_LOCATION = 0x5003;

    /**
     * Popup IDs are stored in the OK button's tag by showConfirmMessagePopup and read back by
     * handleConfirm to choose the action; an ID with no branch there, such as Popup_ServerError,
     * only closes the popup.
     */
    private final int Popup_ExitConfirm = 1;
    private final int Popup_ServerError = 2;
    private final int Popup_CommonError = 3;
    private final int Popup_NetworkError = 4;
    private final int Popup_SignOut = 5;
    private final int Popup_LaunchCustomAppNotExist = 6;
    private final int Popup_Update = 7;
    /**
     * Intent extra keys the launching screen fills in; onCreate reads each of them once into the
     * fields below, and they are public so the caller can use the same keys.
     */
    public static final String Extra_UserID = "id";
    public static final String Extra_HomeURL = "hu";
    public static final String Extra_UserModel = "um";
    public static final String Extra_GroupID = "gi";
    public static final String Extra_AppList = "al";
    public static final String Extra_Version = "ver";
    public static final String Extra_Download_Url = "edu";

    /**
     * URI of the file being captured, cropped, picked or uploaded. Each step may replace it: a
     * file: URI below N, a FileProvider content: URI from N on, or the rotated gallery copy. The
     * steps therefore must run in order, with one capture in flight at a time.
     */
    private Uri mWebViewCarmeraTempFileUri;
    /**
     * Time in milliseconds of the last back press on the exit page; 0 means none has been recorded
     * yet.
     */
    private long backPressedTime = 0;
    /**
     * Window in milliseconds inside which a second back press on the exit page closes the
     * activity.
     */
    private final long FINISH_INTERVAL_TIME = 2000;
    private final static String TAG = "##MainActivity";
    private String mUserID;
    private String mHomeURL;
    /**
     * Address of the app page currently open; it starts as the home URL and onAppClicked replaces
     * it.
     */
    private String mCurrentAppURL;
    private String mVersion;
    private String mDownloadUrl;
    /**
     * Raw JSON text from the launch extras, handed to the page unchanged by the userModel call;
     * mAppList below is handed over the same way by getMyApps.
     */
    private String mUserModel;
    private String mAppList;
    private JSONObject mUserModelJSON;
    private AlertDialog.Builder builder;

    private View mMenuIcon;
    private View mMenuLayout;
    private View mBackKey;

    /**
     * Set in initView and set to null at the end of onDestroy; the bridge answers, shake
     * callbacks, language updates and network events all reach the page through its loadUrl.
     */
    public WebView mWebView;
    /**
     * Queue of bridge calls that await a JSON answer. Only the UI thread touches it. The head is
     * the call being served, and every path that finishes a queued call must call
     * onResultWebProcessor (or, for sharedPreferences, sharedPreferenceAPI) once, which removes
     * that call and starts the next. initWebView creates it and each finished page clears it.
     */
    public ArrayList<WebProcessor> mWebProcessorList;
    /**
     * One queued bridge call: the function name that JSInterfaceRunnable dispatches on and the
     * page's parameter object. The parameter's "callback" value, or "sharedPreferenceCallBack",
     * names the JavaScript function that receives the answer, and the camera steps reread its
     * "type" from the head entry after another screen returns.
     */
    public class WebProcessor {
        public String functionName;
        public JSONObject param;

        WebProcessor(String funcName, JSONObject param) {
            this.functionName = funcName;
            this.param = param;
        }
    }

    /**
     * Created on the first startShake call and reused afterwards; a non-null mShakeCallback marks
     * the listener as registered.
     */
    private SensorManager mSensorManager;
    private ShakeEventListener mSensorListener;

    /**
     * Raised by onPageStarted and lowered when the page finishes or reports an error.
     */
    private boolean mIsLoading = false;
    /**
     * Inflated on the first popup and reused for every later one, so only one confirm popup exists
     * at a time.
     */
    private MeeruePopup mConfirmPopup;

    /**
     * Full-screen splash with a frame animation, shown while the home page or an app page loads.
     */
    private View mSplashView;
    private AnimationDrawable mSplashAnimation;

    /**
     * Request ID handed to the rooting ConfirmDialog; its button reports back through onClick.
     */
    private final int APP_ROOTING_CHECK = 101;
    private boolean mEnableKaonMenu = true;
    private final String applicationID = "com.velravo.fsmobileticket";

    /**
     * Back behaves per page. On the exit page two presses within FINISH_INTERVAL_TIME close the
     * activity, and on the order page back is ignored. Elsewhere the WebView steps back through
     * its history, and with no history left nothing happens.
     */
    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed: mWebView.getUrl() : "+mWebView.getUrl());
        // Pages are matched by substring of the current address, so a query or anything after the
        // route still counts as the same page.
        if(mWebView.getUrl().contains("fsmobile.company.example/TASystem/MealTicketSub/mobile/transit/index#/App/OHMI1428R")){
            long tempTime = System.currentTimeMillis();
            long intervalTime = tempTime - backPressedTime;

            // Worked case: presses at t and t+1500 ms give intervalTime 1500, inside the 2000 ms
            // window, so the second press exits. A press at t+2500 instead shows the toast again
            // and restarts the window. The lower bound of 0 rejects a clock that moved backwards.
            if (0 <= intervalTime && FINISH_INTERVAL_TIME >= intervalTime) {
                super.onBackPressed();
            }
            else {
                // The first press only records its time and shows the hint; the activity stays
                // open.
                backPressedTime = tempTime;
                Toast.makeText(getApplicationContext(), getString(R.string.toast_text_app_exit), Toast.LENGTH_SHORT).show();
            }
        }else if(mWebView.getUrl().contains("customer.clapp.co.kr/order/orderMainView")){
            // Back is swallowed here, so this page must offer its own way out.
            Log.d(TAG, "스마트오더");
        }
        else{
            Log.d(TAG, "onBackPressed: mWebView.canGoBack() : " + mWebView.canGoBack());
            // At the start of the history back does nothing; this branch never closes the
            // activity.
            if(mWebView.canGoBack()){
                mWebView.goBack();
            }
        }
    }

    /**
     * Registered in onCreate after the WebView exists and unregistered in onDestroy; it stays null
     * when onCreate stopped at the rooting check.
     */
    private NetworkStateReceiver mReceiver;

    /**
     * Runs one bridge call on the UI thread, chosen by the function name. Calls that return data
     * do so through onResultWebProcessor, which answers only the call at the head of the queue,
     * while the other calls act directly on the activity or the WebView. A missing required key
     * throws JSONException, which ends in the error popup naming the function.
     */
    private class JSInterfaceRunnable implements Runnable {
        private String mFunctionName;
        private JSONObject mParam;

        JSInterfaceRunnable(String funcName, JSONObject param) {
            mFunctionName = funcName;
            mParam = param;
        }

        @Override
        public void run() {
            MeerueLog.i("JSInterface", mFunctionName + " : " + mParam);

            try {
                // cameraType is kept in a field because from M on the capture may only start
                // later, in onRequestPermissionsResult, which reads it again.
                if ("takePhoto".equals(mFunctionName)) {
                    // The default is a single camera photo. The page's "type" is a bit mask: 0x102
                    // (258) selects the gallery (0x02) with a Base64 answer (0x0100), and 0x10001
                    // records a video with the camera.
                    cameraType = CameraMask_Capture;
                    if (mParam.has("type")) {
                        cameraType = mParam.getInt("type");
                    }
                    // Cleared so that a URI left by an earlier capture cannot be picked up by this
                    // one.
                    mWebViewCarmeraTempFileUri = null;

                    // Before M no runtime grant is needed, so the capture starts at once, and with
                    // SDK below M the inner test always takes the pre-N path. From M on,
                    // checkPermission asks for storage and camera first and starts the same
                    // capture once they are held.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                            takePhotoPre_N(cameraType);
                        } else {
                            takePhotoCur_N(cameraType);
                        }
                    } else {
                        checkPermission();
                    }
                } else if ("scanQRCode".equals(mFunctionName)) {
                    // The scanned text returns in onActivityResult under RequestID_QRScan and is
                    // sent to the queued call there.
                    Intent intent = new Intent(MainActivity.this, ScannerActivity.class);
                    startActivityForResult(intent, RequestID_QRScan);
                } else if ("myInfo".equals(mFunctionName)) {
                    // All four values must be present in the parameter or getString throws and the
                    // error popup shows instead; a sign-out chosen on that screen comes back under
                    // RequestID_MyInfo.
                    Intent intent = new Intent(MainActivity.this, MyInfoActivity.class);
                    intent.putExtra(MyInfoActivity.Extra_UserName, mParam.getString(MyInfoActivity.Extra_UserName));
                    intent.putExtra(MyInfoActivity.Extra_GroupName, mParam.getString(MyInfoActivity.Extra_GroupName));
                    intent.putExtra(MyInfoActivity.Extra_Email, mParam.getString(MyInfoActivity.Extra_Email));
                    intent.putExtra(MyInfoActivity.Extra_UserID, mParam.getString(MyInfoActivity.Extra_UserID));
                    startActivityForResult(intent, RequestID_MyInfo);
                } else if ("getMyApps".equals(mFunctionName)) {
                    // Answers with the app list text received from the launching screen, without
                    // parsing it.
                    onResultWebProcessor(mAppList);
                } else if ("onAppClicked".equals(mFunctionName)) {
                    // The splash stays up until onPageFinished of the new app page hides it.
                    startSplashImage();
                    mCurrentAppURL = mParam.getString("url");
                    // A relative path is joined to the server address, so "app/a" becomes
                    // getServerURL() + "app/a". Anything beginning with "http", https included, is
                    // used as it is.
                    if (!mCurrentAppURL.startsWith("http")) {
                        mCurrentAppURL = AppConfig.getInstance(MainActivity.this).getServerURL() + mCurrentAppURL;
                    }
                    // Only the page shown at this moment survives clearHistory, so after the new
                    // app loads, back can lead at most to that page.
                    mWebView.clearHistory();
                    mWebView.loadUrl(mCurrentAppURL);
                } else if ("userModel".equals(mFunctionName)) {
                    onResultWebProcessor(mUserModel);
                } else if ("deviceInfo".equals(mFunctionName)) {
                    // mAutoID is set only by pushRegister, so before that call the UserID field
                    // carries the text null; the values are joined into the JSON text by hand.
                    String result = "{\"UserID\":\"" + mAutoID + "\",\"IMEI\":\"" + MeerueUtils.getImei(MainActivity.this) + "\",\"MDN\":\""+ MeerueUtils.getPhoneNumber(MainActivity.this) +"\",\"Model\":\"" + MeerueUtils.getModelName() + "\",\"OSVer\":\"" + Build.VERSION.RELEASE + "\",\"manufacturer\":\"" + MeerueUtils.getManufacturer() + "\",\"appVersion\":\"" + MeerueUtils.getAppVersionInfo(MainActivity.this) + "\",\"OS\":\"Android\"}";
                    onResultWebProcessor(result);
                } else if ("requestSignin".equals(mFunctionName)) {
                    // finish() removes this screen, so leaving the login screen does not return
                    // here.
                    Intent initIntent = new Intent(MainActivity.this, LoginActivity.class);
                    startActivity(initIntent);
                    finish();
                } else if ("logout".equals(mFunctionName)) {
                    Log.d(TAG, "run: logout");
                    Log.d(TAG, "run: R.string.popup_msg_exit : "+getString(R.string.popup_msg_exit));
                    Log.d(TAG, "run: R.string.popup_title_confirm : "+getString(R.string.popup_title_confirm));
                    // Exit is confirmed in a popup with a cancel button; OK reaches handleConfirm
                    // with Popup_ExitConfirm, which finishes the activity.
                    showConfirmMessagePopup(Popup_ExitConfirm, getString(R.string.popup_title_confirm), getString(R.string.popup_msg_exit), true);
                } else if ("homeURL".equals(mFunctionName)) {
                    String result = "{\"homeURL\":\"" + mHomeURL + "\"}";
                    onResultWebProcessor(result);
                } else if ("enableKaonBizMenu".equals(mFunctionName)) {
                    mEnableKaonMenu = mParam.getBoolean("enable");
                } else if ("network".equals(mFunctionName)) {
                    // Counts as connected when any network reports CONNECTED. The result reaches
                    // the page as a jQuery online or offline event through changedNetworkStatus,
                    // not through a callback.
                    boolean isConnected = false;
                    ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (manager != null) {
                        NetworkInfo[] infos = manager.getAllNetworkInfo();
                        if (infos != null) {
                            for(int i=0; i<infos.length; i++) {
                                if (infos[i].getState() == NetworkInfo.State.CONNECTED) {
                                    isConnected = true;
                                    break;
                                }
                            }
                        }
                    }

                    changedNetworkStatus(isConnected);
                } else if ("callBrowser".equals(mFunctionName)) {
                    String linkURL = mParam.getString("url");
                    // The link opens in whichever app handles ACTION_VIEW for it, outside this
                    // WebView.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkURL));
                    startActivity(intent);
                } else if ("startShake".equals(mFunctionName)) {
                    // The stored name is called with no arguments on every shake until stopShake
                    // runs or the next page finishes loading.
                    mShakeCallback = mParam.getString("callback");
                    startShakeEventListner();
                } else if ("stopShake".equals(mFunctionName)) {
                    // Unregisters only when startShake registered the listener; clearing the name
                    // also keeps onShake from calling the page.
                    if (mShakeCallback != null) {
                        mSensorManager.unregisterListener(mSensorListener);
                    }
                    mShakeCallback = null;
                } else if ("launchApp".equals(mFunctionName)) {
                    String packageName = mParam.getString("packageName");
                    // The installed check comes first so that a missing app gives the error popup
                    // instead of a null launch intent.
                    if (!MeerueUtils.isInstalledPackage(MainActivity.this, packageName)) {
                        showConfirmMessagePopup(Popup_CommonError, getString(R.string.popup_title_error), getString(R.string.notInstalled), false);
                        return;
                    }

                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
                    if (launchIntent == null) {
                        showConfirmMessagePopup(Popup_CommonError, getString(R.string.popup_title_error), getString(R.string.notInstalled), false);
                    } else {
                        // The launched app opens in its own task.
                        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(launchIntent);
                    }
                } else if ("changeOrientation".equals(mFunctionName)) {
                    String orientation = mParam.getString("orientation");
                    // Any value other than "landscape", including a misspelt one, locks the screen
                    // in portrait.
                    if (orientation.equals("landscape")) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                } else if (mFunctionName.startsWith("SQLite")) {
                    handleSQLiteAPI(mFunctionName, mParam);
                } else if ("permission".equals(mFunctionName)) {
                    String permission = mParam.getString("permission");
                    // Runtime permissions start at M; below it the page receives -100 and no check
                    // runs.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        onResultWebProcessor("{\"resultCode\":-100}");
                        MeerueLog.i("##MainActivity", "M > OS Version!!");
                        return;
                    }
                    handlePermission(permission);
                } else if ("pushSettings".equals(mFunctionName)) {
                    // pushType defaults to "1". The answer puts pushType into resultCode without
                    // quotes, so "0" gives {"resultCode":0} and "1" gives {"resultCode":1}.
                    String pushType = "1";
                    if (mParam.has("pushType")) {
                        pushType = mParam.getString("pushType");
                    }
                    pushSettings(pushType);
                    String json = "{\"resultCode\":" + pushType + "}";
                    MeerueLog.i(TAG, "json : " + json);
                    onResultWebProcessor(json);
                } else if ("sharedPreferences".equals(mFunctionName)) {
                    // type 0 writes the value and 1 reads it; the answer goes to the parameter's
                    // "sharedPreferenceCallBack" function, not to "callback".
                    int type = 0;
                    String key = null;
                    String value = null;
                    if (mParam.has("type")) {
                        type = mParam.getInt("type");
                    }
                    if (mParam.has("key")) {
                        key = mParam.getString("key");
                    }
                    if (mParam.has("value")) {
                        value = mParam.getString("value");
                    }
                    Log.d(TAG, "run: sharedPreferences : "+type+"/"+key+"/"+value);
                    sharedPreferenceAPI(type, key, value);
                } else if ("launchCustomAppWithUrl".equals(mFunctionName)) {
                    String packageName = mParam.getString("packageName");
                    String launchURL = mParam.getString("launchURL");
                    // Saved for handleConfirm, which opens this store address when the user
                    // confirms the not-installed popup.
                    mLaunchCustomAppGoogleStore = mParam.getString("playStoreUrl");
                    String notInstalledAppMsg = mParam.getString("notInstalledAppMsg");

                    Log.d(TAG, "run: packageName : "+packageName);
                    if (!MeerueUtils.isInstalledPackage(MainActivity.this, packageName)) {
                        // The page's own message is used when it is non-empty; otherwise the stock
                        // not-installed text shows.
                        if (notInstalledAppMsg != null && !notInstalledAppMsg.equalsIgnoreCase("")) {
                            showConfirmMessagePopup(Popup_LaunchCustomAppNotExist, getString(R.string.popup_title_info), notInstalledAppMsg, true);
                        } else {
                            showConfirmMessagePopup(Popup_LaunchCustomAppNotExist, getString(R.string.popup_title_info), getString(R.string.notInstalled), true);
                        }
                        // The call is answered at once with -2 while the popup is still open, so
                        // the page does not wait for the user's choice.
                        onResultWebProcessor("{\"resultCode\":-2,\"result\":\"notInstalled\"}");
                        return;
                    }

                    try{
                        // For the package named here the page's launchURL is opened as a VIEW
                        // intent; any other package starts at its launcher activity. Either way
                        // the result returns in onActivityResult under
                        // RequestID_LaunchCustomAppWithUrl.
                        if(packageName.equals("com.nice.appcard")){
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(launchURL));
                            startActivityForResult(intent, RequestID_LaunchCustomAppWithUrl);
                        } else {
                            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivityForResult(launchIntent, RequestID_LaunchCustomAppWithUrl);
                        }
                    }catch (Exception e){
                        onResultWebProcessor("{\"resultCode\":-3,\"result\":\"error\"}");
                        e.printStackTrace();
                    }
                } else if ("setDeviceBrightness".equals(mFunctionName)) {
                    try {
                        String brightness=null;
                        // With isDefault true, which is also the default, the window drops its own
                        // override and follows the system setting, and any brightness value is
                        // ignored.
                        boolean isDefault=true;
                        if( mParam.has("brightness")) {
                            brightness = mParam.getString("brightness");
                        }
                        if( mParam.has("isDefault")) {
                            isDefault = mParam.getBoolean("isDefault");
                        }

                        if (isDefault) {
                            // The system value is read here only for the log line below.
                            int curBrightNessValue = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                            MeerueLog.d(TAG, "System Bright : " + curBrightNessValue);

                            WindowManager.LayoutParams layoutpars = getWindow().getAttributes();
                            // Apply the brightness to layout
                            layoutpars.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                            // Apply the layout
                            getWindow().setAttributes(layoutpars);
                        } else {
                            // Page values are percentages, clamped to 0..100 and then scaled to
                            // the window's 0..1 range: "150" gives 1.0, "40" gives 0.4 and "-5"
                            // gives 0.0. A non-numeric string throws and is only logged.
                            float value = Float.parseFloat(brightness);
                            if (value >= 100) {
                                value = 100;
                            } else if (value <= 0) {
                                value = 0;
                            }

                            WindowManager.LayoutParams layoutpars = getWindow().getAttributes();
                            // Apply the brightness to layout
                            layoutpars.screenBrightness = value / 100;
                            // Apply the layout
                            getWindow().setAttributes(layoutpars);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if ("getDeviceBrightness".equals(mFunctionName)) {
                    try {
                        // System brightness runs from 0 to 255 and is scaled to a whole percentage
                        // by truncation: 128 gives 50 (from 50.19) and 255 gives 100.
                        int iBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                        MeerueLog.d(TAG, "System Bright : " + iBrightness);
                        String json = "{\"resultCode\":0, \"brightness\":" + (int) (iBrightness * 100 / 255f) + "}";
                        onResultWebProcessor(json);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if ("pushRegister".equals(mFunctionName)) {
                    // Registration runs only when the parameter carries "userID"; without that key
                    // nothing is sent and this branch gives no answer.
                    String userId = "";
                    if (mParam.has("userID")) {
                        userId = mParam.getString("userID");
                        if (userId == null || userId.equals("")) {
                            userId = "";
                        }
                        pushRegister(userId);
                    }
                } else if ("versionInfo".equals(mFunctionName)) {
                    try {
                        // Answers with the versionName of this package; a failed lookup answers
                        // resultCode 1 with the exception message.
                        String result = "{\"resultCode\":0, \"version\":\"" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName + "\"}";
                        onResultWebProcessor(result);
                    } catch (Exception e) {
                        e.printStackTrace();
                        String result = "{\"resultCode\":1, \"error\":\"" + e.getMessage() + "\"}";
                        onResultWebProcessor(result);
                    }
                } else if ("initPermission".equals(mFunctionName)) {
                    // Opens the login screen in its native-called mode; when it returns,
                    // onActivityResult passes the page's language to it again.
                    initPermission(true);
                } else if ("getNotificationState".equals(mFunctionName)){
                    String result = "";
                    // 1 when notifications are enabled for this app, 0 when the user has turned
                    // them off.
                    if(getNotificationState(getContext())){
                        result = "{\"resultCode\":1}";
                        onResultWebProcessor(result);
                    } else {
                        result = "{\"resultCode\":0}";
                        onResultWebProcessor(result);
                    }
                } else if ("openAppSettings".equals(mFunctionName)){
                    onAppSettings(getContext());
                } else if ("getUserLanguage".equals(mFunctionName)) {
                    try {
                        // getAppLanguage yields only "ko" or "en".
                        String result = "{\"resultCode\":0, \"language\":\"" + getAppLanguage() + "\"}";
                        onResultWebProcessor(result);
                        Log.d(TAG, "run: getUserLanguage result : "+result);
                    } catch (Exception e) {
                        Log.d(TAG, "run: getUserLanguage Exception : "+e.getMessage());
                    }
                } else if ("setUserLanguage".equals(mFunctionName)) {
                    String language = "";
                    if (mParam.has("language")) {
                        language = mParam.getString("language");
                        // An empty value counts as "ko"; any other code, "ja" for example,
                        // switches the resources to English.
                        if (language == null || language.equals("")) {
                            language = "ko";
                        }
                        if (language.equals("ko")) {
                            changeLanguage(Locale.KOREAN);
                        } else {
                            changeLanguage(Locale.ENGLISH);
                        }
                        String result = "{\"resultCode\":0, \"language\":\"" + language + "\"}";
                        onResultWebProcessor(result);
                        Log.d(TAG, "run: setUserLanguage result : "+result);
                        // The page is told the resulting language as getAppLanguage reports it,
                        // "ko" or "en".
                        mWebView.loadUrl("javascript:setWebLanguage('"+getAppLanguage()+"')");
                    } else {
                        onResultWebProcessor("{\"resultCode\":1, \"error\":\"no language\"}");
                        Log.d(TAG, "run: result : "+"{\"resultCode\":1, \"error\":\"no language\"}");
                        mWebView.loadUrl("javascript:setWebLanguage('"+getAppLanguage()+"')");
                    }
                } else {
                    // Unknown names answer -100, so a queued caller still gets its callback and
                    // the queue moves on.
                    onResultWebProcessor("{\"resultCode\":-100}");
                }
            } catch (JSONException e) {
                // JSONException, mostly from a required key that is missing, shows the error popup
                // with the function name and the message.
                showConfirmMessagePopup(Popup_CommonError, getString(R.string.popup_title_error), "A error occured on running Mobile API : " + mFunctionName + "\n" + e.getMessage(), false);
                e.printStackTrace();
            }
        }
    }

    /**
     * Queues a call and starts it at once only when nothing else is waiting; otherwise it waits
     * behind the head. Example: takePhoto and then deviceInfo arrive, and deviceInfo stays second
     * until the photo result calls onResultWebProcessor, which removes takePhoto and posts
     * deviceInfo.
     */
    private void addWebProcessor(String functionName, JSONObject param) {
        final WebProcessor wp = new WebProcessor(functionName, param);
        runOnUiThread(new Runnable() { // the queue is kept on the UI thread alone, not on the bridge's
            @Override
            public void run() {
                mWebProcessorList.add(wp);
                if (mWebProcessorList.size() == 1) {
                    new JSInterfaceRunnable(wp.functionName, wp.param).run();
                }
            }
        });
    }

    /**
     * Exposed to every page loaded in the WebView as window.Bridge. jsToNative is called on a
     * WebView thread, not the UI thread, so it only decides between queueing and direct dispatch
     * and then posts the work to the UI thread.
     */
    public class HybridBridge {
        @JavascriptInterface
        public void jsToNative(final String funcName, String methodParamString) {
            try {
                JSONObject methodParam = null;
                if (methodParamString != null && methodParamString.length() > 0) {
                    methodParam = new JSONObject(methodParamString);
                    // Java precedence reads this as (has callback and not startShake) or
                    // sharedPreferences. Calls that want an answer are queued, sharedPreferences
                    // is always queued, and startShake runs directly because its callback is
                    // called on every shake rather than once.
                    if (methodParam.has("callback") && !funcName.equals("startShake") || funcName.equals("sharedPreferences")) {
                        addWebProcessor(funcName, methodParam);
                    } else {
                        // Runs without queueing; any onResultWebProcessor it triggers answers
                        // whatever call is at the head, or nothing when the queue is empty.
                        runOnUiThread(new JSInterfaceRunnable(funcName, methodParam));
                    }
                } else {
                    runOnUiThread(new JSInterfaceRunnable(funcName, methodParam));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Routes the SQLite* calls to SQLiteManager for the database named in "database" and answers
     * the queued call with the JSON text SQLiteManager returns; the details of each operation
     * belong to SQLiteManager.
     */
    private void handleSQLiteAPI(String funcName, JSONObject param) {
        // Without a parameter there is no database name, so nothing runs and no answer is sent.
        if (param == null) {
            return;
        }
        try {
            String databaseName = param.getString("database");
            // SQLite names matching none of the branches keep this -100 answer.
            String resultJSON = "{\"resultCode\":-100}";
            if ("SQLiteOpenDatabase".equals(funcName)) {
                resultJSON = SQLiteManager.getInstance(this).openDatabase(databaseName);
            } else if ("SQLiteDropDatabase".equals(funcName)) {
                resultJSON = SQLiteManager.getInstance(this).dropDatabase(databaseName);
            } else if ("SQLiteExeStatement".equals(funcName)) {
                String sql = param.getString("statement");
                resultJSON = SQLiteManager.getInstance(this).exeSQL_statement(databaseName, sql);
            } else if ("SQLiteExeStatements".equals(funcName)) {
                // "statements" is a JSON array of SQL strings, copied in order into a String array
                // for the batch call.
                JSONArray sqlArray = param.getJSONArray("statements");
                String[] sqls = new String[sqlArray.length()];
                for (int i = 0; i < sqlArray.length(); i++) {
                    sqls[i] = sqlArray.getString(i);
                }
                resultJSON = SQLiteManager.getInstance(this).exeSQL_statements(databaseName, sqls);
            } else if ("SQLiteExeSelect".equals(funcName)) {
                String sql = param.getString("statement");
                resultJSON = SQLiteManager.getInstance(this).exeSQL_select(databaseName, sql);
            } else if ("SQLiteExeCount".equals(funcName)) {
                String sql = param.getString("statement");
                resultJSON = SQLiteManager.getInstance(this).exeSQL_count(databaseName, sql);
            }
            onResultWebProcessor(resultJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends resultJSON to the head call by loading javascript:callback('json'), then removes the
     * head and starts the next. The JSON sits inside single quotes, so any single quote or
     * backslash in it must already be escaped, as the QR result is. A null resultJSON skips the
     * callback but still dequeues, and an empty queue makes this a no-op.
     */
    private void onResultWebProcessor(String resultJSON) {
        if (mWebProcessorList.size() == 0) {
            return;
        }

        WebProcessor wp = mWebProcessorList.get(0);
        try {
            if (resultJSON != null) {
                // For example callback "onPhoto" with {"resultCode":1} loads
                // javascript:onPhoto('{"resultCode":1}').
                String jsCode = "javascript:" + wp.param.getString("callback") + "('" + resultJSON + "')";
                mWebView.loadUrl(jsCode);
                MeerueLog.i("JSInterface", jsCode);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The head is removed even when its "callback" key is missing, so one malformed call
        // cannot hold up the rest.
        mWebProcessorList.remove(0);
        runWebProcessor();
    }

    /**
     * Posts the new head, if there is one, rather than running it inline, so the answer to the
     * previous call is sent before the next call starts.
     */
    private void runWebProcessor() {
        if (mWebProcessorList.size() == 0) {
            return;
        }

        WebProcessor wp = mWebProcessorList.get(0);
        runOnUiThread(new JSInterfaceRunnable(wp.functionName, wp.param));
    }

    /**
     * The order of steps matters: the language is chosen before any getString, the rooting check
     * before the extras are read, and initWebView, which creates the call queue, before the first
     * loadUrl.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Runs after setContentView, so text the layout has already inflated keeps its language,
        // while strings fetched from here on follow the chosen locale.
        setAppLanguage();
        try {
            // On a rooted device only the notice is shown and onCreate returns early, with no
            // WebView, receiver or cookie manager set up; the dialog's button finishes the
            // activity through onClick.
            if(CheckRooting.checkRootingPhone(getApplicationContext())) {
                ConfirmDialog cd = new ConfirmDialog(this,APP_ROOTING_CHECK,getString(R.string.popup_text_rooting),this);
                cd.setCancelButtonVisibility(View.GONE).show();

                return;
            }

            Intent intent = getIntent();
            mUserID = intent.getStringExtra(Extra_UserID);
            mHomeURL = intent.getStringExtra(Extra_HomeURL);
            mCurrentAppURL = mHomeURL;
            mUserModel = intent.getStringExtra(Extra_UserModel);
            mAppList = intent.getStringExtra(Extra_AppList);
            mVersion = intent.getStringExtra(Extra_Version);
            mDownloadUrl = intent.getStringExtra(Extra_Download_Url);

            Log.d(TAG, "onCreate: intent : "+intent);
            // Present when the activity is started with a target address, which is forwarded to
            // the home page as a query parameter below.
            mExecuteUrl = intent.getStringExtra("executeUrl");
            MeerueLog.d(TAG, "onCreate() -> mExecuteUrl : " + mExecuteUrl);

            MeerueLog.i(TAG, "mUserID : " + mUserID);
            MeerueLog.i(TAG, "mCurrentAppURL : " + mCurrentAppURL);
            MeerueLog.i(TAG, "mUserModel : " + mUserModel);
            MeerueLog.i(TAG, "mAppList : " + mAppList);
            MeerueLog.i(TAG, "mVersion : " + mVersion);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Must exist before onResume calls CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);

        initView();
        startSplashImage();
        initWebView();
        if(mExecuteUrl!=null){
            try {
                // The target is URL-encoded into a single parameter, so "/menu?id=3" becomes
                // "%2Fmenu%3Fid%3D3". mHomeURL itself now carries this query, and
                // shouldOverrideUrlLoading's home-prefix test compares against the longer string.
                mHomeURL = mHomeURL + "?excuteUrl=" + URLEncoder.encode(mExecuteUrl, "UTF-8");
                mWebView.loadUrl(mHomeURL);
            }catch (Exception e){
                e.printStackTrace();
            }
        }else {
            mWebView.loadUrl(mHomeURL);
        }

        // Reports connectivity changes to the page as online and offline events for as long as the
        // activity lives.
        mReceiver = new NetworkStateReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mReceiver, filter);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging of this WebView is switched off.
            WebView.setWebContentsDebuggingEnabled(false);
        }
    }

    @Override
    protected void onResume() {
        // Cookie syncing runs only while the activity is in the foreground and stops again in
        // onPause.
        CookieSyncManager.getInstance().startSync();
        super.onResume();
    }

    @Override
    protected void onPause() {
        CookieSyncManager.getInstance().stopSync();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Null when onCreate stopped at the rooting notice, so there is nothing to unregister.
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }

        // Releases the WebView and drops the reference; changedNetworkStatus checks for null, so a
        // late network broadcast does nothing.
        if (mWebView != null) {
            mWebView.removeAllViews();
            mWebView.destroyDrawingCache();
            mWebView.clearCache(true);
            mWebView.clearHistory();
            mWebView.freeMemory();
            mWebView.destroy();
            mWebView = null;
        }

        super.onDestroy();
    }

    /**
     * The WebView keeps its page across the change; only a toast names the new orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig != null) {
            MeerueLog.i(TAG, "newConfig : " + newConfig);
        }

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Toast.makeText(this, "landscape", Toast.LENGTH_SHORT).show();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Toast.makeText(this, "portrait", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handles a new intent for the running activity. A plain ACTION_MAIN launch changes nothing,
     * and any other intent carrying "executeUrl" hands that address to the page's onNotification
     * function instead of reloading.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        MeerueLog.d(TAG, "onNewIntent");
        String action = intent.getAction();
        if (Intent.ACTION_MAIN.equals(action)) {
            MeerueLog.i(TAG, "if Intent.ACTION_MAIN");
        } else {
            mExecuteUrl = intent.getStringExtra("executeUrl");
            MeerueLog.d(TAG, "onNewIntent() -> mExecuteUrl : " + mExecuteUrl);
            if (mExecuteUrl != null) {
                MeerueLog.d(TAG, "onNewIntent() -> mExecuteUrl : "+mExecuteUrl);
                String url = mExecuteUrl;
                // The leading slash is dropped before joining, so "/notice/1" becomes
                // getServerURL() + "notice/1".
                if (url.startsWith("/")) {
                    url = AppConfig.getInstance(this).getServerURL() + url.substring(1);
                }
                Log.d(TAG, "onNewIntent: url : "+url);
                mWebView.loadUrl("javascript:onNotification('" + url + "')");
            }
        }
    }

    /**
     * Looks up the splash, version label and WebView; it must run before initWebView and
     * startSplashImage, which use these fields.
     */
    private void initView() {
        mSplashView = findViewById(R.id.splash_layout);
        mSplashAnimation = (AnimationDrawable) ((ImageView) findViewById(R.id.splash_image)).getDrawable();

        ((TextView) findViewById(R.id.version)).setText(MeerueUtils.getAppVersionInfo(this));

        mWebView = (WebView) findViewById(R.id.webview);

        // Consumes every touch on the splash, so the page underneath cannot be tapped while the
        // splash shows.
        View.OnTouchListener blockTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent arg1) {
                return true;
            }
        };
        mSplashView.setOnTouchListener(blockTouchListener);

        View.OnTouchListener menuTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent arg1) {
                hideMenu();
                return true;
            }
        };
    }

    /**
     * Configures the WebView once: the navigation filter, console and location handling, the
     * Bridge interface, cache and settings, and the empty call queue. onCreate calls it before the
     * first page loads.
     */
    private void initWebView() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop on, third-party cookies must be allowed per WebView; earlier versions
            // keep their default.
            CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);
        }
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                MeerueLog.d("WebLog", "onPageFinished : " + url);
                stopSplashImage();
                if (mShakeCallback != null) {
                    mSensorManager.unregisterListener(mSensorListener);
                }
                mWebProcessorList.clear();
                mIsLoading = false;

                // Writes cookies to storage now: through CookieSyncManager before Lollipop and
                // CookieManager.flush from Lollipop on.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    CookieSyncManager.getInstance().sync();
                } else {
                    CookieManager.getInstance().flush();
                }
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                mIsLoading = true;
                MeerueLog.d("WebLog", "onPageStarted : " + url);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                MeerueLog.e(TAG, description);
                mIsLoading = false;

                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                MeerueLog.d(TAG, "WebView.loadUrl: " + url);
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                } else if (url.startsWith("docviewer:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                    }
                    return true;
                } else if (url.startsWith("https://") && url.endsWith(".apk")) {
                    downloadFile(url);
                    return super.shouldOverrideUrlLoading(view, url);
                } else if ((url.startsWith("http://") || url.startsWith("https://")) && (url.contains("market.android.com") || url.contains("m.ahnlab.com/kr/site/download"))) {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        startActivity(intent);
                        return true;
                    } catch (ActivityNotFoundException e) {
                        return false;
                    }
                } else if (url.startsWith(mHomeURL)) {
                    return false;
                } else if (url.startsWith("http://") || url.startsWith("https://")) {
                    String host = Uri.parse(url).getHost();
                    // A host that matches neither the home site nor the page shown now goes to an
                    // outside app.
                    if (!TextUtils.equals(host, Uri.parse(mHomeURL).getHost()) && (view.getUrl() == null || !TextUtils.equals(host, Uri.parse(view.getUrl()).getHost()))) {
                        try { // an outside site opens in the browser, away from the Bridge
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } catch (ActivityNotFoundException e) {
                        }
                        return true;
                    }
                    // A link on the same site is loaded here with a Referer header equal to its
                    // own address, and true stops the default load.
                    Map<String, String> extraHeaders = new HashMap<String, String>();
                    extraHeaders.put("Referer", url);
                    view.loadUrl(url, extraHeaders);
                    return true;
                } else if (url.contains("vguard") || url.contains("droidxantivirus") || url.contains("smhyundaiansimclick://") || url.contains("smshinhanansimclick://") || url.contains("smshinhancardusim://") || url.contains("smartwall://") || url.contains("appfree://") || url.contains("v3mobile") || url.endsWith(".apk") || url.contains("market://") || url.contains("ansimclick") || url.contains("market://details?id=com.shcard.smartpay") || url.contains("shinhan-sr-ansimclick://")) {
                    return callApp(url);
                } else if (url.startsWith("smartxpay-transfer://")) {
                    if (isPackageInstalled(getApplicationContext(), "kr.co.uplus.ecredit")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
                        try {
                            startActivity(intent);
                            return true;
                        } catch (ActivityNotFoundException e) {
                            return false;
                        }
                    } else {
                        // The user confirms before the store page opens; cancel only closes the
                        // dialog and the link is consumed.
                        showAlert("확인버튼을 누르시면 구글플레이로 이동합니다.", "확인", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=kr.co.uplus.ecredit"));
                                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
                                startActivity(intent);
                                overridePendingTransition(0, 0);
                            }
                        }, "취소", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        return true;
                    }
                } else if (url.startsWith("ispmobile://")) {
                    if (isPackageInstalled(getApplicationContext(), "kvp.jjy.MispAndroid320")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
                        try {
                            startActivity(intent);
                            return true;
                        } catch (ActivityNotFoundException ex) {
                            return false;
                        }
                    } else {
                        showAlert("확인버튼을 누르시면 구글플레이로 이동합니다.", "확인", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // In this case the install page loads inside the WebView rather
                                // than through a store intent.
                                mWebView.loadUrl("http://mobile.vpay.co.kr/jsp/MISP/andown.jsp");
                            }
                        }, "취소", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        return true;
                    }
                } else if (url.startsWith("paypin://")) {
                    if (isPackageInstalled(getApplicationContext(), "com.skp.android.paypin")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
                        try {
                            startActivity(intent);
                            return true;
                        } catch (ActivityNotFoundException exx) {
                            return false;
                        }
                    } else {
                        // Without the app the store page opens at once, with no dialog.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.skp.android.paypin&feature=search_result#?t=W251bGwsMSwxLDEsImNvbS5za3AuYW5kcm9pZC5wYXlwaW4iXQ.."));
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
                        startActivity(intent);
                        overridePendingTransition(0, 0);
                        return true;
                    }
                } else if (url.startsWith("lguthepay://")) {
                    if (isPackageInstalled(getApplicationContext(), "com.lguplus.paynow")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
                        try {
                            startActivity(intent);
                            return true;
                        } catch (ActivityNotFoundException exx) {
                            return false;
                        }
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.lguplus.paynow"));
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
                        startActivity(intent);
                        overridePendingTransition(0, 0);
                        return true;
                    }
                }
                /********** KAKAO *********/
                else if (url.startsWith("intent://kakaopay")) { // Check for Kakao pay custom scheme.
                    Intent intent = null;
                    try {
                        // The intent: URI is parsed only to get its data URI, which is opened as a
                        // plain VIEW intent; when no app accepts it the store page of the
                        // messaging app package opens instead.
                        intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        Uri uri = Uri.parse(intent.getDataString());
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                        return true;
                    } catch (URISyntaxException ex) {
                        return false;
                    } catch (ActivityNotFoundException e) {
                        // intent is still null only when parsing failed, so there is no package to
                        // send the user to.
                        if (intent == null) {
                            return false;
                        }
                        String packageName = "com.kakao.talk";
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                        return true;
                    }
                }
                else if (url.startsWith("intent:kakaolink")) {
                    Intent intent = null;
                    try {
                        // Same handling as the branch above, for this link prefix.
                        intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        Uri uri = Uri.parse(intent.getDataString());
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                        return true;
                    } catch (URISyntaxException e) {
                        return false;
                    } catch (ActivityNotFoundException e) {
                        if (intent == null) {
                            return false;
                        }
                        String packageName = "com.kakao.talk";
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                        return true;
                    }
                } else {
                    // Anything else, including unknown custom schemes, is handed to callApp.
                    return callApp(url);
                }
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                // Page console messages go to logcat with their source and line number; returning
                // true suppresses the default logging.
                Log.d(TAG, cm.message() + " at " + cm.sourceId() + ":" + cm.lineNumber());
                return true;
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                MeerueLog.d(TAG, "onGeolocationPermissionsShowPrompt:" + origin);
                // Every origin gets location access without a prompt; retain false means the grant
                // is not remembered, so the next request comes back here.
                callback.invoke(origin, true, false);
            }
        });

        // Pages reach jsToNative as Bridge.jsToNative(name, jsonString), with the JSON passed as
        // text.
        mWebView.addJavascriptInterface(new HybridBridge(), "Bridge");
        // Cache and history start empty on every launch of this screen.
        mWebView.clearHistory();
        mWebView.clearCache(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Hardware layers from KitKat on, software rendering before it.
            mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        setting = mWebView.getSettings();
        setting.setJavaScriptEnabled(true);
        setting.setDomStorageEnabled(true);
        setting.setUseWideViewPort(true);
        setting.setLoadWithOverviewMode(true);
        setting.setPluginState(WebSettings.PluginState.ON);
        // The application cache is off; the size and path set below only take effect if it is
        // switched on.
        setting.setAppCacheEnabled(false);
        setting.setAppCacheMaxSize(8*1024*1024);
        setting.setAppCachePath(Environment.getExternalStorageDirectory().getAbsolutePath() + "/metro/appCache.cache");
        setting.setAllowFileAccess(true);
        setting.setJavaScriptCanOpenWindowsAutomatically(true);
        // The platform's default user agent is kept, with "Meerue " placed in front of it.
        setting.setUserAgentString("Meerue " + setting.getUserAgentString());
        setting.setRenderPriority(WebSettings.RenderPriority.HIGH);

        // Created here, before onCreate's first loadUrl, so no bridge call or page event can find
        // the queue missing.
        mWebProcessorList = new ArrayList<WebProcessor>();
        MeerueLog.i(TAG, "mWebProcessorList : " + mWebProcessorList);
    }

    // 설치 체크
    public static boolean isPackageInstalled(Context context, String strPackageName) {
        // getPackageInfo throws NameNotFoundException for a package that is not installed, which
        // becomes false.
        try {
            PackageManager pm = context.getPackageManager();
            pm.getPackageInfo(strPackageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Shows the splash and runs its frame animation; onPageFinished hides both through
     * stopSplashImage.
     */
    private void startSplashImage() {
        mSplashView.setVisibility(View.VISIBLE);
        mSplashAnimation.start();
    }

    private void stopSplashImage() {
        mSplashAnimation.stop();
        mSplashView.setVisibility(View.GONE);
    }

    /**
     * Builds the shared popup on first use and only relabels it afterwards. popupID goes both to
     * MeeruePopup and to the OK button's tag, where onClick reads it for handleConfirm. A call
     * while a popup is showing replaces that popup's text and ID.
     */
    private void showConfirmMessagePopup(int popupID, String title, String message, boolean showCancel) {
        View popupRoot = null;
        if (mConfirmPopup == null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            popupRoot = inflater.inflate(R.layout.popup_confirm, (ViewGroup) findViewById(R.id.root_layout)).findViewById(R.id.popup_root);
            popupRoot.findViewById(R.id.confirm_ok).setOnClickListener(this);
            popupRoot.findViewById(R.id.confirm_cancel).setOnClickListener(this);

            mConfirmPopup = new MeeruePopup(this, (ViewGroup) findViewById(R.id.root_layout), popupRoot);
        } else {
            popupRoot = mConfirmPopup.getView();
        }
        mConfirmPopup.setPopupID(popupID);
        ((TextView) popupRoot.findViewById(R.id.title)).setText(title);
        ((TextView) popupRoot.findViewById(R.id.message)).setText(message);
        popupRoot.findViewById(R.id.confirm_ok).setTag(popupID);
        ((TextView)popupRoot.findViewById(R.id.confirm_ok)).setText(R.string.ok);
        ((TextView)popupRoot.findViewById(R.id.confirm_cancel)).setText(R.string.cancel);
        // Cancel is hidden for notices that only need an OK.
        popupRoot.findViewById(R.id.confirm_cancel).setVisibility((showCancel) ? View.VISIBLE : View.GONE);

        mConfirmPopup.showPopup();
    }

    /**
     * Safe to call before any popup was built, since it checks for null first.
     */
    private void hideConfirmPopup() {
        if (mConfirmPopup != null) {
            mConfirmPopup.hidePopup();
        }
    }

    /**
     * Receives the rooting dialog's button and both buttons of the confirm popup.
     */
    @Override
    public void onClick(View v) {
        if (v.getTag() instanceof ConfirmDialog) {
            finish(); // the rooting notice, the one ConfirmDialog that reports here
        } else if (v.getId() == R.id.confirm_ok) {
            // The tag holds the popup ID that showConfirmMessagePopup stored there.
            handleConfirm((Integer) v.getTag(), true);
        } else if (v.getId() == R.id.confirm_cancel) {
            // Cancel never reaches handleConfirm; it only hides the popup.
            hideConfirmPopup();
        }
    }

    /**
     * Runs the action bound to the confirmed popup. Branches that return leave the popup to the
     * finishing activity, and the rest fall through to hide it.
     */
    private void handleConfirm(int popupID, boolean isYes) {
        if (popupID == Popup_ExitConfirm) {
            if (isYes) {
                finish();
                return;
            }
        } else if (popupID == Popup_NetworkError) {
            // A page already shown stays usable, so only the popup and splash go away; with no
            // page at all the activity ends.
            if (mWebView.getUrl() != null) {

                hideConfirmPopup();
                stopSplashImage();
            } else {
                finish();
            }
            return;
        } else if (popupID == Popup_SignOut) {
            if (isYes) {
                // Finishing first and then opening the login screen leaves login as the only
                // screen of this flow.
                finish();
                Intent intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
                return;
            }
        } else if (Popup_LaunchCustomAppNotExist == popupID) {
            // Opens the store address the page passed in launchCustomAppWithUrl.
            Uri uri = Uri.parse(mLaunchCustomAppGoogleStore);
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } else if (popupID == Popup_Update) {
            // Opens the update address from the launch extras in another app and closes this
            // screen.
            String url = mDownloadUrl;
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            finish();
            return;
        }
        hideConfirmPopup();
    }

    /** 카메라 **/
    private Uri createImageUri() {
        // The name has one-second resolution (pattern yyyyMMdd_HHmmss), so two captures in the
        // same second share a name; the file is not created here, the camera app writes it.
        String filename = "tmp_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg";
        File imagePath = new File(Environment.getExternalStorageDirectory() + "/MealTicket/");
        // mkdirs can fail, for example without storage access; the second exists test turns that
        // into null, which callers show as a toast.
        if (!imagePath.exists()) {
            imagePath.mkdirs();
        }
        if (!imagePath.exists()) {
            return null;
        }

        File newfile = new File(imagePath, filename);
        return Uri.fromFile(newfile);
    }

    /**
     * Same naming and folder rules as createImageUri, with an .mp4 name for video recording.
     */
    private Uri createMp4Uri() {
        String filename = "tmp_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".mp4";
        File imagePath = new File(Environment.getExternalStorageDirectory() + "/MealTicket/");
        if (!imagePath.exists()) {
            imagePath.mkdirs();
        }
        if (!imagePath.exists()) {
            return null;
        }

        File newfile = new File(imagePath, filename);
        return Uri.fromFile(newfile);
    }

    /**
     * Turns the picked image upright by the gallery's orientation in degrees and saves it as a new
     * JPEG. Returns its file: URI, or null when the folder cannot be made or the write fails.
     */
    private Uri rotateImage(String photoPath, int angle) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the bounds; with inSampleSize 1 the second pass decodes the
        // image at full size.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photoPath, options);
        options.inSampleSize = 1;
        options.inJustDecodeBounds = false;

        Bitmap myBitmap = BitmapFactory.decodeFile(photoPath, options);
        // Orientation 0 needs no rotation; 90, for example, turns a 3000x4000 bitmap into
        // 4000x3000.
        if (angle != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(angle);
            Bitmap rotatedBitmap = Bitmap.createBitmap(myBitmap, 0, 0, myBitmap.getWidth(), myBitmap.getHeight(), matrix, true);
            myBitmap.recycle();
            myBitmap = rotatedBitmap;
        }

        File imagePath = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/MealTicket");
        if (!imagePath.exists()) {
            imagePath.mkdirs();
        }
        if (!imagePath.exists()) {
            Toast.makeText(this, getString(R.string.msg_upload_sdcard), Toast.LENGTH_LONG).show();
            myBitmap = null;
            return null;
        }

        // A millisecond name keeps successive copies from overwriting each other.
        String filename = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MealTicket/" + "tmp_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
        File file = new File(filename); // the copy, not the user's own picture
        file.deleteOnExit();
        try {
            file.createNewFile();

            FileOutputStream out = new FileOutputStream(filename);
            // Quality 100 keeps the copy as close to the source as JPEG allows.
            myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
            myBitmap.recycle();
            myBitmap = null;

            return Uri.fromFile(new File(filename));
        } catch (IOException e) {
            e.printStackTrace();
            if (myBitmap != null) {
                myBitmap.recycle();
            }
            myBitmap = null;
            return null;
        }

    }

    /**
     * Absolute path of the file the camera writes. createImageFile or the video capture sets it,
     * and getTempFile, the Base64 step and the upload read it.
     */
    private String mCurrentPhotoPath;
    /**
     * The capture file from captureCamera; cropImageCur_N reuses its name for the crop output.
     */
    private File mPhotoFile;

    /**
     * Points at mCurrentPhotoPath, so it follows whatever capture set that path last.
     */
    private File getTempFile() {
        return new File(mCurrentPhotoPath);
    }

    /**
     * Only fixes the path and records it in mCurrentPhotoPath; the camera app creates the file.
     */
    private File createImageFile() {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "tmp_" + timeStamp + ".jpg";
        File image = new File(Environment.getExternalStorageDirectory() + "/MealTicket/" + imageFileName);
        mCurrentPhotoPath = image.getAbsolutePath();

        return image;
    }

    /**
     * Starts the camera with a FileProvider content URI as EXTRA_OUTPUT, which from N on replaces
     * file: URIs for sharing with other apps. The full image lands in mPhotoFile and the return
     * arrives under RequestID_CaptureFromCamera.
     */
    private void captureCamera() {
        // 카메라 캡쳐 요청.
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            mPhotoFile = createImageFile();
            if (mPhotoFile != null) {
                // The authority string must match the FileProvider declared for this package, or
                // getUriForFile throws and the capture does not start.
                mWebViewCarmeraTempFileUri = FileProvider.getUriForFile(this, "com.velravo.fsmobileticket.provider", mPhotoFile);
                MeerueLog.d(TAG, "photoFile : " + mPhotoFile.toString());
                MeerueLog.d(TAG, "photoURI : " + mWebViewCarmeraTempFileUri.toString());
                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mWebViewCarmeraTempFileUri);
                startActivityForResult(captureIntent, RequestID_CaptureFromCamera);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs DownloadFileTask so the network transfer stays off the UI thread.
     */
    private void downloadFile(String url) {
        new DownloadFileTask().execute(url);
    }

    /**
     * Answer of the last single-permission check, sent to the queued permission call.
     */
    private String handlePermissionResult;
    /**
     * Target address received with the launch or new intent; onCreate forwards it to the home page
     * and onNewIntent to onNotification.
     */
    private String mExecuteUrl=null;

    /**
     * Maps the page's four permission names to checkPermission(String); any other name answers
     * -100.
     */
    @TargetApi( Build.VERSION_CODES.M )
    private void handlePermission(String permission) {
        if (permission == null) {
            return;
        }

        try {
            if (permission.equals("readPhoneState")) {
                checkPermission("readPhoneState");
            } else if (permission.equals("location")) {
                checkPermission("location");
            } else if (permission.equals("camera")) {
                checkPermission("camera");
            } else if (permission.equals("storage")) {
                checkPermission("storage");
            } else {
                handlePermissionResult = "{\"resultCode\":-100}";
                onResultWebProcessor(handlePermissionResult);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Capture gate from M on. With storage read, storage write and camera all held, the capture
     * starts now; otherwise all three are requested together and onRequestPermissionsResult
     * resumes with cameraType.
     */
    @TargetApi( Build.VERSION_CODES.M )
    private void checkPermission() {
        MeerueLog.i(TAG, "permission");
        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            MeerueLog.e(TAG, "checkPermission() -> else");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                takePhotoPre_N(cameraType);
            } else {
                takePhotoCur_N(cameraType);
            }
        } else {
            // The rationale checks only log which permission was refused before; the request below
            // is made regardless.
            if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                MeerueLog.i(TAG, "READ_EXTERNAL_STORAGE");
            } else if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                MeerueLog.i(TAG, "WRITE_EXTERNAL_STORAGE");
            } else if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                MeerueLog.i(TAG, "CAMERA");
            }

            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, RequestID_Permission);
        }
    }

    /**
     * When the permission is already held the queued call gets resultCode 0 at once. Otherwise the
     * permission is requested and onRequestPermissionsResult sends the answer; location and
     * storage each need both of their permissions.
     */
    @TargetApi( Build.VERSION_CODES.M )
    private void checkPermission(String permission) {
        MeerueLog.i(TAG, "permission : " + permission);
        String msg = null;
        if (permission.equals("readPhoneState")) {
            if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
                    MeerueLog.i(TAG, "READ_PHONE_STATE");
                }

                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, PERMISSION_REQUEST_READ_PHONE_STATE);
                return;
            }

            msg = "checkPermission() -> readPhoneState";
        } else if (permission.equals("location")) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    MeerueLog.i(TAG, "ACCESS_FINE_LOCATION");
                } else if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    MeerueLog.i(TAG, "ACCESS_COARSE_LOCATION");
                }

                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_LOCATION);
                return;
            }

            msg = "checkPermission() -> location";
        } else if (permission.equals("camera")) {
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    MeerueLog.i(TAG, "CAMERA");
                }

                requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CAMERA);
                return;
            }

            msg = "checkPermission() -> camera";
        } else if (permission.equals("storage")) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    MeerueLog.i(TAG, "WRITE_EXTERNAL_STORAGE");
                } else if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    MeerueLog.i(TAG, "READ_EXTERNAL_STORAGE");
                }

                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_STORAGE);
                return;
            }

            msg = "checkPermission() -> storage";
        } else {
            // Unknown names return without an answer; handlePermission never passes one.
            return;
        }

        MeerueLog.e(TAG, msg);
        handlePermissionResult = "{\"resultCode\":0}";
        onResultWebProcessor(handlePermissionResult);
    }
    /**
     * One Configuration shared by setAppLanguage and changeLanguage; only its locale is set before
     * each updateConfiguration.
     */
    Configuration localeConfiguration = new Configuration();
    /** 카메라에서 찍어서 업로드 */
    private final int CameraMask_Capture = 0x01;
    /** 갤러리에서 선택해서 업로드 */
    private final int CameraMask_Gallery = 0x02;
    /** 업로드 포트로 업로드 */
    private final int CameraMask_CameraUpload = 0x00;
    /** JSON에 Base64로 첨부해서 보냄 : 이미지인 경우에만 */
    private final int CameraMask_CameraBase64 = 0x0100;

    /** 이미지 */
    private final int CameraMask_Photo = 0x00;
    /** 비디오 */
    private final int CameraMask_Video = 0x10000;

    /**
     * Starts the capture the mask asks for, from N on. The gallery bit 0x02 opens a picker for
     * images or, with 0x10000, videos. Without it the camera records video to a FileProvider URI,
     * or captureCamera takes a photo. The zero masks CameraUpload and Photo only mean that a bit
     * is absent.
     */
    private void takePhotoCur_N(int cp) {
        Intent chooserIntent = null;
        int RequestCode = 0;
        if ((cp & CameraMask_Gallery) > 0) {
            RequestCode = RequestID_CaptureFromGallery;
            if ((cp & CameraMask_Video) > 0) {
                Intent it = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                it.setType("video/*");
                chooserIntent = Intent.createChooser(it, "Select Video");
            } else {
                Intent it = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                it.setType("image/*");
                chooserIntent = Intent.createChooser(it, "Select Photo");
            }
        } else {
            if ((cp & CameraMask_Video) > 0) {

                File imagePath = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/MealTicket");
                if (!imagePath.exists()) {
                    imagePath.mkdirs();
                }
                if (!imagePath.exists()) {
                    Toast.makeText(this, getString(R.string.msg_upload_sdcard), Toast.LENGTH_LONG).show();
                    return;
                }

                // The video file's name is the bare millisecond count, with no extension.
                String videoPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MealTicket/" + String.valueOf(System.currentTimeMillis());
                mCurrentPhotoPath = videoPath; // the recording's file: the camera app writes it, the upload reads it
                mWebViewCarmeraTempFileUri = FileProvider.getUriForFile(this, "com.velravo.fsmobileticket.provider", new File(videoPath));

                Intent RecordVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                RecordVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, mWebViewCarmeraTempFileUri);
                RecordVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0.5);
                chooserIntent = RecordVideoIntent;
                RequestCode = RequestID_CaptureFromCamera;
            } else {
                File imagePath = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/MealTicket");
                if (!imagePath.exists()) {
                    imagePath.mkdirs();
                }
                if (!imagePath.exists()) {
                    Toast.makeText(this, getString(R.string.msg_upload_sdcard), Toast.LENGTH_LONG).show();
                    return;
                }

                // captureCamera starts its own activity, so the shared startActivityForResult
                // below is skipped.
                captureCamera();
                return;
            }
        }

        startActivityForResult(chooserIntent, RequestCode);
    }

    /**
     * Same choices as takePhotoCur_N for older versions, where the camera may be given file: URIs
     * directly, so createImageUri and createMp4Uri replace the FileProvider step.
     */
    private void takePhotoPre_N(int cp) {
        if ((cp & CameraMask_Gallery) > 0) {
            Intent chooserIntent = null;
            String chooserTitle = null;
            if ((cp & CameraMask_Video) > 0) {
                Intent it = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                it.setType("video/*");
                chooserTitle = "Select Video";
                chooserIntent = Intent.createChooser(it, chooserTitle);
            } else {
                Intent it = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                it.setType("image/*");
                chooserTitle = "Select Photo";
                chooserIntent = Intent.createChooser(it, chooserTitle);
            }

            startActivityForResult(chooserIntent, RequestID_CaptureFromGallery);
        } else {

            if ((cp & CameraMask_Video) > 0) {
                mWebViewCarmeraTempFileUri = createMp4Uri();
                if (mWebViewCarmeraTempFileUri == null) {
                    Toast.makeText(MainActivity.this, getString(R.string.msg_upload_sdcard), Toast.LENGTH_LONG).show();
                    return;
                }

                Intent RecordVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                RecordVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, mWebViewCarmeraTempFileUri);
                RecordVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0.5);
                startActivityForResult(RecordVideoIntent, RequestID_CaptureFromCamera);
            } else {

                mWebViewCarmeraTempFileUri = createImageUri();
                if (mWebViewCarmeraTempFileUri == null) {
                    Toast.makeText(this, getString(R.string.msg_upload_sdcard), Toast.LENGTH_LONG).show();
                    return;
                }

                Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mWebViewCarmeraTempFileUri);
                startActivityForResult(captureIntent, RequestID_CaptureFromCamera);

            }
        }
    }

    /**
     * Camera result. Videos go straight to upload or Base64, while photos first pass through the
     * crop screen, whose return under RequestID_CropFromCamera then uploads. The mask comes from
     * the queued takePhoto parameter, and with no queued call nothing happens.
     */
    private void onCameraCaptured(int resultCode) {
        if (mWebProcessorList.size() == 0) {
            return;
        }
        WebProcessor wp = mWebProcessorList.get(0);

        // The default Photo (0) differs from takePhoto's default of 1, but neither has the video
        // bit, so a missing type means a photo either way.
        int cp = CameraMask_Photo;
        try {
            if (wp.param.has("type")) {
                cp = wp.param.getInt("type");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if ((cp & CameraMask_Video) > 0) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                uploadCameraDataPre_N(resultCode);
            } else {
                uploadCameraDataCur_N(resultCode);
            }
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                cropImagePre_N(resultCode);
            } else {
                cropImageCur_N(resultCode);
            }
        }
    }

    /**
     * The crop writes back into the captured file, since its output is the same URI as its input.
     */
    private void cropImagePre_N(int resultCode) {
        if (resultCode == RESULT_OK) {
            // 포토 그라퍼에서 받아온 사진을 crop 한다.
            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            cropIntent.setDataAndType(this.mWebViewCarmeraTempFileUri, "image/*");
            cropIntent.putExtra("crop", "true");
            cropIntent.putExtra("output", this.mWebViewCarmeraTempFileUri);
            cropIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            cropIntent.putExtra("noFaceDetection", "true");
            startActivityForResult(cropIntent, RequestID_CropFromCamera);

        } else {
            // Cancelled capture: the queued call gets resultCode 1 and the unused file is deleted.
            onResultWebProcessor("{\"PHOTO\":\"\", \"resultCode\":1}");
            File mTmpFile = new File(mWebViewCarmeraTempFileUri.getPath());
            if (mTmpFile.exists()) {
                mTmpFile.delete();
            }
        }
    }

    /**
     * From N on the crop app needs explicit grants on content URIs, so the input and the output
     * are both granted to the first activity that resolves the crop action, and that activity is
     * then started by component.
     */
    private void cropImageCur_N(int resultCode) {
        grantUriPermission("com.android.camera", mWebViewCarmeraTempFileUri,Intent.FLAG_GRANT_WRITE_URI_PERMISSION|Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (resultCode != RESULT_OK) {
            onResultWebProcessor("{\"PHOTO\":\"\", \"resultCode\":1}");
            File mTmpFile = new File(mWebViewCarmeraTempFileUri.getPath());
            if (mTmpFile.exists()) {
                mTmpFile.delete();
            }
            return;
        }

        Intent CropIntent = new Intent("com.android.camera.action.CROP");

        CropIntent.setDataAndType(this.mWebViewCarmeraTempFileUri, "image/*");

        // The crop action is not part of the public platform API, so a device may have no activity
        // for it.
        List<ResolveInfo> list = getPackageManager().queryIntentActivities(CropIntent, 0);

        int size = list.size();

        // With no crop activity only a toast shows and no crop starts.
        if (size == 0) {
            Toast.makeText(this, "Error.", Toast.LENGTH_SHORT).show();

            return;
        } else {
            grantUriPermission( list.get(0).activityInfo.packageName, this.mWebViewCarmeraTempFileUri,Intent.FLAG_GRANT_WRITE_URI_PERMISSION|Intent.FLAG_GRANT_READ_URI_PERMISSION);

            CropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            CropIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            grantUriPermission( list.get(0).activityInfo.packageName, this.mWebViewCarmeraTempFileUri,Intent.FLAG_GRANT_WRITE_URI_PERMISSION|Intent.FLAG_GRANT_READ_URI_PERMISSION);

            CropIntent.putExtra("crop", "true");

            File outFile = null;
            try {
                outFile = mPhotoFile;
            } catch (Exception e) {
                e.printStackTrace();
            }

            File storage = new File(Environment.getExternalStorageDirectory() + "/MealTicket/");

            // The output is a file of the same name in MealTicket, so the crop overwrites the
            // captured photo; mPhotoFile is set only by captureCamera.
            this.mWebViewCarmeraTempFileUri  = FileProvider.getUriForFile(this, "com.velravo.fsmobileticket.provider", new File(storage.toString(),outFile.getName()));

            CropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            CropIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            CropIntent.putExtra("output", this.mWebViewCarmeraTempFileUri);
            CropIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            CropIntent.putExtra("noFaceDetection", "true");

            Intent i = new Intent(CropIntent);
            ResolveInfo res = list.get(0);

            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            grantUriPermission( res.activityInfo.packageName, this.mWebViewCarmeraTempFileUri,Intent.FLAG_GRANT_WRITE_URI_PERMISSION|Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // Naming the component pins the launch to the activity that was granted the URIs.
            i.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));

            startActivityForResult(i, RequestID_CropFromCamera);
        }
    }

    /**
     * 카메라에서 찍은 데이터를 서버로 업로드
     *
     * @param resultCode
     */
    private void uploadCameraDataPre_N(int resultCode) {
        // A cancelled crop or recording deletes the temp file and answers resultCode 1.
        if (resultCode != RESULT_OK) {
            File mTmpFile = new File(mWebViewCarmeraTempFileUri.getPath());
            if (mTmpFile.exists()) {
                mTmpFile.delete();
            }
            onResultWebProcessor("{\"PHOTO\":\"\", \"resultCode\":1}");
            return;
        }

        if (mWebProcessorList.size() == 0) {
            return;
        }
        WebProcessor wp = mWebProcessorList.get(0);

        int cp = CameraMask_Photo;
        try {
            if (wp.param.has("type")) {
                cp = wp.param.getInt("type");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // With the Base64 bit the image is shrunk, rewritten in place and returned inline in PHOTO
        // instead of being uploaded.
        if ((cp & CameraMask_CameraBase64) > 0) {
            MeerueLog.d(TAG, "Camera : Base64 File:" + mWebViewCarmeraTempFileUri.getPath());
            try {

                final BitmapFactory.Options options = new BitmapFactory.Options();
                // inSampleSize 4 decodes a quarter of each side, so 4000x3000 becomes 1000x750;
                // outWidth and outHeight then hold that decoded size, and the scaled copy keeps
                // it.
                options.inSampleSize = 4;

                Bitmap bitmap = BitmapFactory.decodeFile(mWebViewCarmeraTempFileUri.getPath(), options);
                Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, options.outWidth, options.outHeight, true);

                MeerueLog.d(TAG, "width : " + resizedBitmap.getWidth() + ", height : " + resizedBitmap.getHeight());
                FileOutputStream out = new FileOutputStream(mWebViewCarmeraTempFileUri.getPath());
                resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

                out.flush();
                out.close();

                bitmap.recycle();
                bitmap = null;
                resizedBitmap.recycle();
                resizedBitmap = null;
            } catch (Exception e) {
                e.printStackTrace();
            }

            File file = new File(mWebViewCarmeraTempFileUri.getPath());
            // The whole file is read into one array sized by its length; NO_WRAP keeps line breaks
            // out of the JSON string.
            byte[] fileData = new byte[(int) file.length()];

            MeerueLog.d(TAG, "fileData : " + fileData);
            try {
                FileInputStream in = new FileInputStream(file);
                in.read(fileData);
                in.close();

                byte[] base64Bytes = Base64.encode(fileData, Base64.NO_WRAP);
                String base64 = new String(base64Bytes);
                String resultJSON = "{\"resultCode\":0, \"PHOTO\":\"" + base64 + "\"}";
                onResultWebProcessor(resultJSON);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return;
        }

        // The upload target comes from the page's address. For the two named hosts the address is
        // cut before the third slash found from index 29 or 34 on, and the shell upload path is
        // appended; any other page uses the server's fileUpload endpoint.
        String UPLOAD_URL = null;
        String url = mWebView.getUrl();
        if (url.startsWith("http://demo")) {
            int end = url.indexOf("/", 29);
            end = url.indexOf("/", end + 1);
            end = url.indexOf("/", end + 1);

            UPLOAD_URL = url.substring(0, end) + "/Shell/UploadImageFiles/SAMES_SHELL_CAMERA_PICTURE_INSERT";
        } else if (url.startsWith("http://mercury")) {
            int end = url.indexOf("/", 34);
            end = url.indexOf("/", end + 1);
            end = url.indexOf("/", end + 1);

            UPLOAD_URL = url.substring(0, end) + "/Shell/UploadImageFiles/SAMES_SHELL_CAMERA_PICTURE_INSERT";
        } else {
            UPLOAD_URL = AppConfig.getInstance(this).getServerURL() + "/metro/fileUpload";
        }

        // The upload's outcome returns to mProcessor, which answers the queued call; the user ID
        // is passed through KaonEncrypt.enc before sending.
        HTTPConnectionHelper uh = new HTTPConnectionHelper(this, UPLOAD_URL, mProcessor);
        uh.addParameter("_userid", KaonEncrypt.enc(mUserID));
        uh.addFile(mWebViewCarmeraTempFileUri.getPath(), null);
        uh.execute(HTTPConnectionHelper.Request_UploadCameraFile);
    }

    /**
     * Same flow as uploadCameraDataPre_N for N and later, where the camera file is known by
     * mCurrentPhotoPath instead of by the path of a file: URI.
     */
    private void uploadCameraDataCur_N(int resultCode) {
        if (resultCode != RESULT_OK) {
            File mTmpFile = new File(mCurrentPhotoPath);

            if (mTmpFile.exists()) {
                mTmpFile.delete();
            }

            onResultWebProcessor("{\"PHOTO\":\"\", \"resultCode\":1}");
            return;
        }

        if (mWebProcessorList.size() == 0) {
            return;
        }
        WebProcessor wp = mWebProcessorList.get(0);

        int cp = CameraMask_Photo;
        try {
            if (wp.param.has("type")) {
                cp = wp.param.getInt("type");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if ((cp & CameraMask_CameraBase64) > 0) {
            try {
                // getBitmap opens the URI through the content resolver, so content: and file: URIs
                // both work; the copy is scaled to a quarter per side, so 4032x3024 becomes
                // 1008x756.
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), mWebViewCarmeraTempFileUri);
                Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 4, bitmap.getHeight() / 4, true);

                MeerueLog.d(TAG, "width : " + resizedBitmap.getWidth() + ", height : " + resizedBitmap.getHeight());
                // The reduced JPEG overwrites the file at mCurrentPhotoPath and is read back from
                // there for Base64.
                FileOutputStream out = new FileOutputStream(getTempFile());
                resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

                out.flush();
                out.close();

                bitmap.recycle();
                bitmap = null;
                resizedBitmap.recycle();
                resizedBitmap = null;
            } catch (Exception e) {
                e.printStackTrace();
            }

            File file = new File(getTempFile().getPath());
            byte[] fileData = new byte[(int) file.length()];

            try {
                FileInputStream in = new FileInputStream(file);
                in.read(fileData);
                in.close();

                byte[] base64Bytes = Base64.encode(fileData, Base64.NO_WRAP);
                String base64 = new String(base64Bytes);
                String resultJSON = "{\"resultCode\":0, \"PHOTO\":\"" + base64 + "\"}";
                onResultWebProcessor(resultJSON);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return;
        }

        String UPLOAD_URL = null;
        String url = mWebView.getUrl();
        if (url.startsWith("http://demo")) {
            int end = url.indexOf("/", 29);
            end = url.indexOf("/", end + 1);
            end = url.indexOf("/", end + 1);

            UPLOAD_URL = url.substring(0, end) + "/Shell/UploadImageFiles/SAMES_SHELL_CAMERA_PICTURE_INSERT";
        } else if (url.startsWith("http://mercury")) {
            int end = url.indexOf("/", 34);
            end = url.indexOf("/", end + 1);
            end = url.indexOf("/", end + 1);

            UPLOAD_URL = url.substring(0, end) + "/Shell/UploadImageFiles/SAMES_SHELL_CAMERA_PICTURE_INSERT";
        } else {
            UPLOAD_URL = AppConfig.getInstance(this).getServerURL() + "/metro/fileUpload";
        }

        HTTPConnectionHelper uh = new HTTPConnectionHelper(this, UPLOAD_URL, mProcessor);
        uh.addParameter("_userid", KaonEncrypt.enc(mUserID));
        // A gallery pick is a file: URI; the camera's shot is a FileProvider content: URI whose file is mCurrentPhotoPath.
        uh.addFile("file".equals(mWebViewCarmeraTempFileUri.getScheme()) ? mWebViewCarmeraTempFileUri.getPath() : mCurrentPhotoPath, null);
        uh.execute(HTTPConnectionHelper.Request_UploadCameraFile);
    }
    // 갤러리에서 선택하면
    private void onPhotoSelectedFromGallery(int resultCode, Intent data) {
        // A cancelled pick answers resultCode 1 with an empty PHOTO.
        if (resultCode != RESULT_OK) {
            onResultWebProcessor("{\"PHOTO\":\"\", \"resultCode\":1}");
            return;
        }

        WebProcessor wp = mWebProcessorList.get(0);

        int cp = CameraMask_Photo;
        try {
            if (wp.param.has("type")) {
                cp = wp.param.getInt("type");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if ((cp & CameraMask_Video) > 0) {

            // The DATA column gives the file path of the picked item; videos are then uploaded
            // from that original file.
            Uri mUri = data.getData();
            String[] filePathColumn = { MediaStore.Video.Media.DATA };
            Cursor cursor = getContentResolver().query(mUri, filePathColumn, null, null, null);
            cursor.moveToFirst();
            String picturePath = cursor.getString(0);
            cursor.close();

            mWebViewCarmeraTempFileUri =  Uri.fromFile(new File(picturePath));
        } else {

            Uri mUri = data.getData();
            String[] filePathColumn = { MediaStore.Images.Media.DATA, MediaStore.Images.ImageColumns.ORIENTATION };
            Cursor cursor = getContentResolver().query(mUri, filePathColumn, null, null, null);
            cursor.moveToFirst();
            String picturePath = cursor.getString(0);
            int orientation = cursor.getInt(1);
            cursor.close();

            // Images become an upright copy made by rotateImage; mCurrentPhotoPath is filled from
            // it only when it is still null.
            mWebViewCarmeraTempFileUri = rotateImage(picturePath, orientation);
            if (mCurrentPhotoPath == null && mWebViewCarmeraTempFileUri != null) {
                mCurrentPhotoPath = mWebViewCarmeraTempFileUri.getPath();
            }
        }

        // 선택 다 했으면 선택된 사진/동영상을 crop 이미지로 바로 올려서 shell로 넘어간다.
        if (this.mWebViewCarmeraTempFileUri != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                uploadCameraDataPre_N(RESULT_OK);
            } else {
                uploadCameraDataCur_N(RESULT_OK);
            }
        } else {
            // resultCode 2 means the upright copy could not be made.
            onResultWebProcessor("{\"PHOTO\":\"\", \"resultCode\":2}");
        }
    }

    /**
     * Central return point for every screen started here; each request code finishes its step, and
     * most of them answer the queued call.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult: requestCode : "+requestCode);

        if (requestCode == RequestID_CaptureFromCamera) {
            onCameraCaptured(resultCode);
            return;
        } else if (requestCode == RequestID_CaptureFromGallery) {
            onPhotoSelectedFromGallery(resultCode, data);
            return;
        } else if (requestCode == RequestID_CropFromCamera) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                uploadCameraDataPre_N(resultCode);
            } else {
                uploadCameraDataCur_N(resultCode);
            }
            return;
        } else if (requestCode == RequestID_QRScan) {
            if (resultCode == RESULT_OK) {
                // the scanned text as a JSON string, escaped again for the javascript:callback('...') literal
                onResultWebProcessor("{\"resultCode\":0, \"result\":" + JSONObject.quote(data.getStringExtra(ScannerActivity.EXTRA_RESULT)).replace("\\", "\\\\").replace("'", "\\'") + "}");
            } else if (resultCode == ScannerActivity.RESULT_CAMERA_ERROR) {
                // 2 tells the page the camera could not be used; 1 is a plain cancel.
                onResultWebProcessor("{\"resultCode\":2, \"result\":\"\"}");
            } else {
                onResultWebProcessor("{\"resultCode\":1, \"result\":\"\"}");
            }
        } else if(requestCode == RequestID_MyInfo){
            Log.d(TAG, "onActivityResult: RequestID_MyInfo");
            // Only a sign-out result asks for confirmation; any other return does nothing.
            if(resultCode == MyInfoActivity.Result_SignOut){
                showConfirmMessagePopup(Popup_SignOut, getString(R.string.popup_title_confirm), getString(R.string.popup_msg_exit), true);
            }
        } else if (requestCode == RequestID_LaunchCustomApp) {
            Log.e("LaunchCustomApp", "resultCode : " + resultCode);
            JSONObject ro = new JSONObject();
            try {
                // The answer carries the raw resultCode and every extra of the returned intent,
                // with null values as "".
                ro.put("resultCode", resultCode);

                JSONObject intent = new JSONObject();
                Bundle bundle = data == null ? null : data.getExtras(); // an app left with back gives no data
                if(bundle != null) {
                    Iterator<String> iterator = bundle.keySet().iterator();
                    Log.e("LaunchCustomApp", "Dumping Intent start");
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        Log.e("LaunchCustomApp", "[" + key + "=" + bundle.get(key)+"]");
                        intent.put(key,bundle.get(key)==null?"":bundle.get(key));
                    }
                    ro.put("result",intent);
                    Log.e("LaunchCustomApp", "Dumping Intent end");
                }

                MeerueLog.e("LaunchCustomApp", ro.toString());
                onResultWebProcessor(ro.toString());

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (requestCode == RequestID_LaunchCustomAppWithUrl) {
            JSONObject ro = new JSONObject();
            if (data == null) data = new Intent(); // an app left with back gives no data: its fields answer ""
            try {
                if(data.getStringExtra("OTC") != null){
                    // OTC is logged without its value; the other fields are logged in full.
                    MeerueLog.d(TAG, "OTC : (received)");
                }
                if(data.getStringExtra("MEMBER_ID") != null){
                    MeerueLog.d(TAG, "MEMBER_ID : "+data.getStringExtra("MEMBER_ID"));
                }
                if(data.getStringExtra("CARD_COMP_CODE") != null){
                    MeerueLog.d(TAG, "CARD_COMP_CODE : "+data.getStringExtra("CARD_COMP_CODE"));
                }
                if(data.getStringExtra("SIGN_IMG") != null){
                    MeerueLog.d(TAG, "SIGN_IMG : "+data.getStringExtra("SIGN_IMG"));
                }
                if(data.getStringExtra("ID_TYPE") != null){
                    MeerueLog.d(TAG, "ID_TYPE : "+data.getStringExtra("ID_TYPE"));
                }

                // Each of the five fields is always present in the answer, empty when the app did
                // not return it.
                ro.put("resultCode", resultCode);
                if(data.getStringExtra("OTC")!=null){
                    ro.put("OTC",data.getStringExtra("OTC"));
                }else{
                    ro.put("OTC","");
                }
                if(data.getStringExtra("MEMBER_ID")!=null){
                    ro.put("MEMBER_ID",data.getStringExtra("MEMBER_ID"));
                }else{
                    ro.put("MEMBER_ID","");
                }
                if(data.getStringExtra("CARD_COMP_CODE")!=null){
                    ro.put("CARD_COMP_CODE",data.getStringExtra("CARD_COMP_CODE"));
                }else{
                    ro.put("CARD_COMP_CODE","");
                }
                if(data.getStringExtra("SIGN_IMG")!=null){
                    ro.put("SIGN_IMG",data.getStringExtra("SIGN_IMG"));
                }else{
                    ro.put("SIGN_IMG","");
                }
                if(data.getStringExtra("ID_TYPE")!=null){
                    ro.put("ID_TYPE",data.getStringExtra("ID_TYPE"));
                }else{
                    ro.put("ID_TYPE","");
                }
                onResultWebProcessor(ro.toString());
            }catch (JSONException e){
                e.printStackTrace();
            }
            Log.d(TAG, "onActivityResult: RequestID_Language" +
                    " getAppLanguage() : "+getAppLanguage());
            // The page's language is refreshed after returning from the other app.
            mWebView.loadUrl("javascript:setWebLanguage('"+getAppLanguage()+"')");
        }else if(requestCode == RequestID_GPS){
            String gps_enabled = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            String res="{\"resultCode\":0}";
            // LOCATION_PROVIDERS_ALLOWED lists the enabled providers, so "network,gps" answers 0
            // while null or "" answers 1; the equality tests are already covered by the non-empty
            // test.
            if (gps_enabled!=null&&(gps_enabled.equals("network")||gps_enabled.equals("gps")||!gps_enabled.equals(""))) {
                res="{\"resultCode\":0}";
            } else {
                res="{\"resultCode\":1}";
            }
            onResultWebProcessor(res);
        } else if (requestCode == RequestID_Language) {
            Log.d(TAG, "onActivityResult: RequestID_Language" +
                    " getAppLanguage() : "+getAppLanguage());
            // Returning from the login screen opened by initPermission passes the stored or device
            // language to the page.
            mWebView.loadUrl("javascript:setWebLanguage('"+getAppLanguage()+"')");
        }
    }

    /**
     * The login screen is told it was opened from here, and its return is handled under
     * RequestID_Language.
     */
    private void initPermission(boolean isNativeCalled) {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("isNativeCalled", isNativeCalled);
        startActivityForResult(intent, RequestID_Language);
    }

    /**
     * Applies the locale to this activity's resources and stores its language code, such as "ko"
     * or "en", which getAppLanguage and setAppLanguage prefer over the device language.
     */
    public void changeLanguage(Locale l) {
        localeConfiguration.locale = l;
        getResources().updateConfiguration(localeConfiguration, getResources().getDisplayMetrics());

        SharedPreferenceHelper.setSharedPreferenceString(this, "language", localeConfiguration.locale.getLanguage());
    }

    /**
     * A stored choice comes first and the device language second; only "ko" stays Korean, so a
     * device set to "ja" gives "en".
     */
    private String getAppLanguage() {
        String language = SharedPreferenceHelper.getSharedPreferenceString(this, "language", "");
        if (language.equals("")) {
            language = getDeviceLanguage();
        }

        if (language.equals("ko")) {
            return Locale.KOREAN.toString();
        } else {
            return Locale.ENGLISH.toString();
        }
    }

    /**
     * Language code of the resources' current locale, such as "ko".
     */
    private String getDeviceLanguage() {
        return getResources().getConfiguration().locale.getLanguage();
    }

    /**
     * Downloads one address on a background thread to v3mobile.apk in external storage, then opens
     * it in the package installer on the UI thread. doInBackground returns the file name on
     * success or "" on an IO error, and onPostExecute acts only on a non-empty name.
     */
    private class DownloadFileTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            URL myFileUrl = null;

            try {
                myFileUrl = new URL(params[0]);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            try {
                HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
                conn.setDoInput(true);
                conn.connect();
                InputStream is = conn.getInputStream();

                File file = new File(Environment.getExternalStorageDirectory(), "v3mobile.apk"); // where onPostExecute opens it
                if (file.createNewFile() || file.isFile()) { // a file of an earlier download is written over
                    FileOutputStream fos = new FileOutputStream(file);
                    try {
                        int read = 0;
                        // Copies one byte per read call, without a buffer, until read returns -1
                        // at the end of the stream.
                        while ((read = is.read()) != -1) {
                            fos.write(read);
                        }
                    } finally {
                        fos.close();
                        is.close();
                        conn.disconnect();
                    }
                }
                return "v3mobile.apk";
            } catch (IOException e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(final String result) {
            if (!"".equals(result)) {
                Toast.makeText(getApplicationContext(), "download complete", Toast.LENGTH_SHORT).show();

                File file = new File(Environment.getExternalStorageDirectory() + "/" + result);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // A file: URI with the APK MIME type asks the installer to open the downloaded
                // file.
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                startActivity(intent);
            }
        }
    }

    /**
     * The WebView's settings, kept after initWebView fills them in.
     */
    private WebSettings setting;
    /**
     * Runs $(window).trigger('online') or ('offline') in the page, so page code listening through
     * jQuery receives the change; once onDestroy has set the WebView to null nothing happens.
     */
    public void changedNetworkStatus(boolean isOn) {
        if (mWebView != null) {
            mWebView.loadUrl("javascript:$(window).trigger('" + (isOn ? "online" : "offline") + "');");
        }
    }

    public void showMenu() {
    }

    public void hideMenu() {
    }

    /**
     * Turns connectivity broadcasts into online and offline events for the page; the reference to
     * the activity is passed in by onCreate.
     */
    public class NetworkStateReceiver extends BroadcastReceiver
    {
        private MainActivity mainActivity;

        public NetworkStateReceiver(MainActivity mainActivity) {
            this.mainActivity = mainActivity;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            MeerueLog.d("NetworkChg", "Action:" + action + ",android.net.conn.CONNECTIVITY_CHANGE");

            String extraInfo;
            if( action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) /** check connection intent */
            {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
                // Any active network counts as online; its type name is used only for logging.
                if( activeNetInfo != null ) {
                    extraInfo = activeNetInfo.getTypeName();
                    MeerueLog.d("NetworkChg", "NetType:" + extraInfo);
                    mainActivity.changedNetworkStatus(true);

                    extraInfo = "Connected";
                }
                else
                {
                    mainActivity.changedNetworkStatus(false);

                    extraInfo = "DisConnected";
                }

                MeerueLog.d("NetworkChg",extraInfo);
            }
        }

    }

    /**
     * Opens a non-web URL in another app. intent: URIs are resolved first, and when nothing
     * handles them the store search for their package opens; true is returned even when no package
     * is named, so the WebView never loads the link. Other schemes become a VIEW intent, and false
     * hands the URL back to the WebView when no app accepts it.
     */
    public boolean callApp(String url) {
        Intent intent = null;
        try {
            //intent 생성하기
            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            Log.e("##MainActivity", "intent getScheme     +++===> " + intent.getScheme());
            Log.e("##MainActivity", "intent getDataString +++===> " + intent.getDataString());

        } catch (URISyntaxException ex) {
            Log.e("Browser", "Bad URI " + url + ":" + ex.getMessage());
            return false;
        }

        try {
            if (url.startsWith("intent")) {
                // When the first card app's package has no handler, the intent is retried with the
                // second card app's package before falling back to the store.
                if (getPackageManager().resolveActivity(intent, 0) == null && "com.kbcard.cxh.appcard".equals(intent.getPackage())) {
                    intent.setPackage("com.kbcard.kbkookmincard");
                    if (getPackageManager().resolveActivity(intent, 0) == null) {
                        String packagename = intent.getPackage();
                        if (packagename != null) {
                            Uri uri = Uri.parse("market://search?q=pname:" + packagename);
                            intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        }
                        return true;
                    } else {
                        // BROWSABLE plus a cleared component limit the launch to activities that
                        // accept browser links, instead of a component named in the URI.
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                    }
                } else {
                    if (getPackageManager().resolveActivity(intent, 0) == null) {
                        String packagename = intent.getPackage();
                        if (packagename != null) {
                            Uri uri = Uri.parse("market://search?q=pname:" + packagename);
                            intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        }
                        return true;
                    }
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                }

                try {
                    // A request code of -1 asks for no result; startActivityIfNeeded starts it
                    // only when it would not resolve to this activity itself.
                    startActivityIfNeeded(intent, -1);
                    return true;
                } catch (ActivityNotFoundException ex) {
                    return false;
                }
            } else {
                Uri uri = Uri.parse(url);
                intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                return true;
            }
        } catch (ActivityNotFoundException e) {
            Log.e("error ===>", e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Plain two-button dialog; each button runs the listener passed for it.
     */
    public void showAlert(String message, String okbuttontext, DialogInterface.OnClickListener listener, String canclebuttontext, DialogInterface.OnClickListener canclelistner) {
        android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(this);
        alert.setMessage(message);
        alert.setPositiveButton(okbuttontext, listener);
        alert.setNegativeButton(canclebuttontext, canclelistner);
        alert.show();
    }


    /**
     * Fetches the Firebase token off the UI thread and caches it in AppConfig, then, back on the
     * UI thread, registers with the portal under mAutoID. A failed fetch still registers, with
     * whatever mRegID holds.
     */
    private final class AsyncTaskGCMRegister extends AsyncTask<Void,Void,String> {
        @Override
        protected String doInBackground(Void... params)
        {
            String rv = "";

            try
            {
                mRegID = FirebaseInstanceId.getInstance().getToken();

                String msg = "Device registered, registration ID=" + mRegID;
                Log.d(TAG,"doInBackground: msg : "+msg);
                AppConfig.getInstance(MainActivity.this).setGCMRegistrationID(mRegID);

                rv = msg;
            }
            catch (Exception ex)
            {
                rv = "Error :" + ex.getMessage();
            }

            return rv;
        }

        @Override
        protected void onPostExecute(String msg)
        {
            Log.d(TAG,"onPostExecute: msg : "+msg);
            Log.d(TAG,"onPostExecute: AppConfig.PushProvider : 1");
            registerToMeeruePortal(mAutoID);
        }
    }

    /**
     * Receives the camera upload's response and the HTTP errors of the requests started with it.
     */
    private HTTPConnectionHelper.HttpProcessor mProcessor = new HTTPConnectionHelper.HttpProcessor() {

        @Override
        public void handleError(KaonHttpResult result) {

            // The queued photo call gets resultCode 2 before the error popup shows.
            if (result.requestID == HTTPConnectionHelper.Request_UploadCameraFile) {
                onResultWebProcessor("{\"PHOTO\":\"\", \"resultCode\":2}");
            }
            String message = "";
            if (result.resultCode == HTTPConnectionHelper.Result_NetworkError) {
                message = getString(R.string.popup_msg_network_error) + "\n" + result.errorMessage;
                showConfirmMessagePopup(Popup_NetworkError, getString(R.string.popup_title_error),message,false);
            } else {
                message = getString(R.string.popup_msg_server_error) + result.errorMessage;
                showConfirmMessagePopup(Popup_ServerError, getString(R.string.popup_title_error),message,false);
            }

        }

        @Override
        public void handleResponse(KaonHttpResult result) {
            if (result.requestID == HTTPConnectionHelper.Request_UploadCameraFile) {
                // A success is three ;-separated fields starting with True, the third being the
                // stored photo value: "True;x;img.jpg" answers PHOTO img.jpg, while "True;x" or
                // "False;x;y" answer 2.
                String[] results = result.resultData.split(";");
                if(results[0].equals("True") && results.length == 3) {
                    String resultJSON = "{\"resultCode\":0, \"PHOTO\":\"" + results[2] + "\"}";
                    onResultWebProcessor(resultJSON);
                } else {
                    onResultWebProcessor("{\"PHOTO\":\"\", \"resultCode\":2}");
                }
            }
        }

    };

    /**
     * Returns the activity itself, for helpers that take a Context.
     */
    public Context getContext() {
        return this;
    }

    private final String SENDER_ID_KaonBizApps = "<SENDER_ID>";
    private final String SENDER_ID_astshell = "<SENDER_ID_2>";
    private String mRegID;// 디바이스 등록키
    /**
     * User ID from the last pushRegister call, sent to the portal on registration and reported by
     * deviceInfo.
     */
    private String mAutoID;
    /**
     * Request code for the Play Services error dialog shown by checkPlayServices.
     */
    private final int PLAY_SERVICES_RESOLUTION_REQUEST = 0x10000;
    /**
     * Handles the responses and errors of the push registration requests.
     */
    private HTTPConnectionHelper.HttpProcessor mPushProcessor = new HTTPConnectionHelper.HttpProcessor() {

        @Override
        public void handleError(KaonHttpResult result) {
            if (TextUtils.isEmpty(mRegID)) { // sent without a push id already: answer the failure, no endless retry
                onResultWebProcessor("{\"resultCode\":1}");
                return;
            }
            // With a push ID, a failure clears it and registers again without one, and a second
            // failure lands in the empty-ID branch. For example ID "abc" fails, the retry with ""
            // fails, and the page gets resultCode 1.
            pushRegisterFail(mAutoID);
        }

        @Override
        public void handleResponse(KaonHttpResult result) {
            switch (result.requestID) {
                case HTTPConnectionHelper.Request_RegisterToAstMDM: {
                    if (result.resultData == null) {
                        // A null body returns here without answering the queued call.
                        return;
                    }
                    MeerueLog.i("MeerueGCM", "registered to KSMDM");
                }
                break;
                case HTTPConnectionHelper.Request_RegisterToMeeruePortal: {
                    if (result.resultData == null) {
                        return;
                    }

                    try {
                        JSONObject json = new JSONObject(result.resultData);

                        // A response that has resultCode is passed to the page unchanged, after
                        // any authKey is stored; any other body, or text that is not JSON, answers
                        // 1.
                        if (json.has("resultCode")) {
                            if (json.has("authKey")) {
                                String authKey = json.getString("authKey");
                                if (authKey != null) {
                                    AppConfig.getInstance(MainActivity.this).setAuthKey(authKey);
                                }
                            }

                            onResultWebProcessor(json.toString());
                        } else {
                            onResultWebProcessor("{\"resultCode\":1}");
                        }
                    } catch (JSONException e) {
                        onResultWebProcessor("{\"resultCode\":1}");
                        e.printStackTrace();
                    }
                }
                break;
            }
        }
    };

    /**
     * Shown when the capture permissions are refused. OK opens this app's settings page, or the
     * general app list if that fails; both buttons close the activity.
     */
    public void permissionDialog(Activity activity) {
        builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.text_for_permission).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Intent intent =
                            new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                    .setData(Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                    Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                    startActivity(intent);
                    finish();
                }

            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }).create().show();
    }

    /**
     * True while the user allows notifications for this app.
     */
    private boolean getNotificationState(Context context){
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        boolean isCheck = manager.areNotificationsEnabled();
        MeerueLog.d(TAG,"isCheck : "+isCheck);
        return isCheck;
    }

    /**
     * Opens this app's system settings page in a new task.
     */
    private void onAppSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(intent);
    }

    /**
     * JavaScript function name called on each shake; non-null means the listener is registered.
     */
    private String mShakeCallback;
    /**
     * Store address for the not-installed popup of launchCustomAppWithUrl.
     */
    private String mLaunchCustomAppGoogleStore;
    /**
     * Builds the accelerometer listener once; each call then registers it again at UI rate, and
     * onShake calls the stored function name.
     */
    private void startShakeEventListner() {
        if (mSensorListener == null) {
            mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            mSensorListener = new ShakeEventListener();

            mSensorListener.setOnShakeListener( new ShakeEventListener.OnShakeListener() {
                @Override
                public void onShake() {
                    if (mShakeCallback != null) {
                        mWebView.loadUrl("javascript:" + mShakeCallback + "()");
                    }
                }
            });
        }

        mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
    }

    /**
     * Capture mask saved by takePhoto and read again when the permission result resumes the
     * capture.
     */
    private int cameraType = 0;
    /**
     * Capture grants either resume the capture or open the settings dialog. The single-permission
     * requests store 0 (granted) or 1 (denied) in handlePermissionResult and answer the queued
     * permission call; location and storage need both grants. Unknown request codes return without
     * an answer.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if ( requestCode == RequestID_Permission ) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                try {
                    MeerueLog.i(TAG, "RequestID_Permission Permission Granted.");
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        takePhotoPre_N(cameraType);
                    } else {
                        takePhotoCur_N(cameraType);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                try {
                    MeerueLog.i(TAG, "RequestID_Permission Permission Denied.");
                    permissionDialog(this);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            return;
        }

        if (requestCode == PERMISSION_REQUEST_READ_PHONE_STATE) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                try {
                    MeerueLog.i(TAG, "PERMISSION_REQUEST_READ_PHONE_STATE Permission Granted.");
                    handlePermissionResult = "{\"resultCode\":0}";
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                try {
                    MeerueLog.i(TAG, "PERMISSION_REQUEST_READ_PHONE_STATE Permission Denied.");
                    handlePermissionResult = "{\"resultCode\":1}";
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } else if (requestCode == PERMISSION_REQUEST_CAMERA) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                try {
                    MeerueLog.i(TAG, "PERMISSION_REQUEST_CAMERA Permission Granted.");
                    handlePermissionResult = "{\"resultCode\":0}";
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                try {
                    MeerueLog.i(TAG, "PERMISSION_REQUEST_CAMERA Permission Denied.");
                    handlePermissionResult = "{\"resultCode\":1}";
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } else if (requestCode == PERMISSION_REQUEST_STORAGE) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                try {
                    MeerueLog.i(TAG, "PERMISSION_REQUEST_STORAGE Permission Granted.");
                    handlePermissionResult = "{\"resultCode\":0}";
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                try {
                    MeerueLog.i(TAG, "PERMISSION_REQUEST_STORAGE Permission Denied.");
                    handlePermissionResult = "{\"resultCode\":1}";
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } else if (requestCode == PERMISSION_REQUEST_LOCATION) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                try {
                    MeerueLog.i(TAG, "PERMISSION_REQUEST_LOCATION Permission Granted.");
                    handlePermissionResult = "{\"resultCode\":0}";
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                try {
                    MeerueLog.i(TAG, "PERMISSION_REQUEST_LOCATION Permission Denied.");
                    handlePermissionResult = "{\"resultCode\":1}";
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } else {
            return;
        }

        onResultWebProcessor(handlePermissionResult);
    }

    /**
     * Stores "0" or "1" in Preference_Push; any other value is ignored.
     */
    private void pushSettings(String pushType) {
        String result = null;
        if (pushType.equals("0")) {
            AppConfig.getInstance(this).setPreferString(AppConfig.Preference_Push, pushType);
            result = "{\"resultCode\":0}";
            MeerueLog.i(TAG, "resultJSON : " + result);
        } else if (pushType.equals("1")) {
            AppConfig.getInstance(this).setPreferString(AppConfig.Preference_Push, pushType);
            result = "{\"resultCode\":1}";
            MeerueLog.i(TAG, "resultJSON : " + result);
        } else {
            return;
        }
        // the "pushSettings" bridge call answers the page; a second answer here went to the next queued call
    }

    /**
     * Play Services must be available; otherwise a fix-it dialog shows or the activity finishes,
     * and the call gets no answer. A cached push ID registers at once, while an empty one is
     * fetched first by AsyncTaskGCMRegister.
     */
    private void pushRegister(String userID) {
        Log.d(TAG,"pushRegister: userID : "+userID);
        if (!checkPlayServices()) {
            return;
        }
        mRegID = AppConfig.getInstance(this).getGCMRegistrationID();
        Log.d(TAG,"pushRegister: mRegID : "+mRegID);

        mAutoID = userID;
        if (mRegID.length() == 0)  {
            new AsyncTaskGCMRegister().execute();
        } else  {

            if (mAutoID != null) {
                MeerueLog.d(TAG, "mAutoID : " + mAutoID);
                registerToMeeruePortal(mAutoID);
            } else {
                registerToMeeruePortal("");
            }
        }
    }

    /**
     * Clears the push ID and registers again with an empty pushID, so a second failure ends in
     * mPushProcessor's empty-ID branch instead of another retry.
     */
    private void pushRegisterFail(String userID) {
        mRegID = "";
        if (userID != null) {
            MeerueLog.d(TAG, "mAutoID : " + userID);
            registerToMeeruePortal(userID);
        } else {
            registerToMeeruePortal("");
        }
    }

    /**
     * Play Services must be present for push; a recoverable problem shows the fix-it dialog, any
     * other one finishes the activity, and both return false.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Every value passes through KaonEncrypt.enc before sending; the response goes to
     * mPushProcessor's AstMDM branch.
     */
    private void registerToAstMDM() {
        HTTPConnectionHelper hh = new HTTPConnectionHelper(this, "https://www.mdm.example/astmdm/common", mPushProcessor);
        String uuid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        TelephonyManager telephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        String phoneNumber = telephonyMgr.getLine1Number();
        // When there is no line number the text wifi-only is sent instead.
        if (phoneNumber == null || phoneNumber.length() == 0) {
            phoneNumber = "wifi-only";
        }

        hh.addParameter("_cmd", KaonEncrypt.enc("REGISTER"));
        hh.addParameter("_deviceType", KaonEncrypt.enc("01001"));
        hh.addParameter("_devid", KaonEncrypt.enc(uuid));
        hh.addParameter("_regID", KaonEncrypt.enc(mRegID));
        hh.addParameter("_userID", KaonEncrypt.enc(""));
        hh.addParameter("_brand", KaonEncrypt.enc(Build.BRAND));
        hh.addParameter("_model", KaonEncrypt.enc(Build.MODEL));
        hh.addParameter("_phoneno", KaonEncrypt.enc(phoneNumber));
        hh.addParameter("_osversion", KaonEncrypt.enc(Build.VERSION.RELEASE));
        try {
            hh.addParameter("_ver", KaonEncrypt.enc(getPackageManager().getPackageInfo(getPackageName(), 0).versionName));
        } catch (PackageManager.NameNotFoundException e) {
            hh.addParameter("_ver", "");
        }

        hh.execute(HTTPConnectionHelper.Request_RegisterToAstMDM);
    }

    /**
     * POSTs the device and push details to the portal's mobile/register address; mPushProcessor
     * answers the queued pushRegister call from the response.
     */
    private void registerToMeeruePortal(String userID) {
        String url = AppConfig.getInstance(this).getPortalURL() + "mobile/register";
        HTTPConnectionHelper hh = new HTTPConnectionHelper(this, url, mPushProcessor, "POST");
        String uuid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        String mdn = MeerueUtils.getPhoneNumber(this);
        hh.addParameter("deviceID", uuid);
        hh.addParameter("osVersion", Build.VERSION.RELEASE);
        hh.addParameter("mdn", "");
        hh.addParameter("manufacturer", Build.MANUFACTURER);
        hh.addParameter("packageName", getPackageName());
        hh.addParameter("model", Build.MODEL);
        hh.addParameter("pushID", mRegID);
        hh.addParameter("userID", userID);
        hh.addParameter("os", "Android");
        hh.execute(HTTPConnectionHelper.Request_RegisterToMeeruePortal);
    }

    /**
     * Same language choice as getAppLanguage, applied to the resources at startup.
     */
    private void setAppLanguage() {
        String language = SharedPreferenceHelper.getSharedPreferenceString(this, "language", "");
        if (language.equals("")) {
            language = getDeviceLanguage();
        }

        if (language.equals("ko")) {
            localeConfiguration.locale = Locale.KOREAN;
        } else {
            localeConfiguration.locale = Locale.ENGLISH;
        }
        getResources().updateConfiguration(localeConfiguration, getResources().getDisplayMetrics());
    }

    /**
     * Stores or reads an AppConfig string and answers through the parameter's
     * sharedPreferenceCallBack function, then dequeues as onResultWebProcessor does. Both key and
     * value null answer 2; type 0 writes and echoes; type 1 returns the stored value; any other
     * type sends nothing but still dequeues.
     */
    private void sharedPreferenceAPI(int type, String key, String value) {
        String result = null;
        if (key == null && value == null) {
            result = "{\"resultCode\":2, \"key\":\"" + key + "\", \"value\":\"" + value + "\"}";
            MeerueLog.i(TAG, "resultJSON : " + result);
        } else if (type == 0) {
            AppConfig.getInstance(this).setPreferString(key, value);
            result = "{\"resultCode\":0, \"key\":\"" + key + "\", \"value\":\"" + value + "\"}";
            MeerueLog.i(TAG, "resultJSON : " + result);
        } else if (type == 1) {
            result = "{\"resultCode\":1, \"key\":\"" + key + "\", \"value\":\"" + AppConfig.getInstance(this).getPreferString(key) +"\"}";
            MeerueLog.i(TAG, "resultJSON : " + result);
        }

        if (mWebProcessorList.size() == 0) {
            return;
        }

        try {
            WebProcessor wp = mWebProcessorList.get(0);
            if (result != null) {
                // Uses "sharedPreferenceCallBack" rather than "callback", so jsToNative queues
                // this call even when the parameter has no "callback".
                String jsCode = "javascript:" + wp.param.getString("sharedPreferenceCallBack") + "('" + result + "')";
                mWebView.loadUrl(jsCode);
                MeerueLog.i("JSInterface", jsCode);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mWebProcessorList.remove(0);
        runWebProcessor();
    }
}
