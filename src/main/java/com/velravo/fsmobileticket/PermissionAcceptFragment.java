/*
 * Shows a dialog with one accept button; when it is tapped, the dialog asks Android for the
 * runtime permissions chosen through setUsePermission and sends the outcome on to the login
 * screen. Each ask method stores the requested array and a PermissionResult callback in fields.
 * internalRequestPermission then either answers that callback at once, when nothing is missing, or
 * starts a system request whose answer returns through onRequestPermissionsResult under
 * KEY_PERMISSION. setUsePermission must be called before the button is tapped, and the host
 * activity must be a LoginActivity, because the callbacks cast getActivity() to it.
 */
package com.velravo.fsmobileticket;

import android.Manifest;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.velravo.fsmobileticket.common.MeerueLog;
import com.velravo.fsmobileticket.permission.PermissionResult;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class PermissionAcceptFragment extends DialogFragment implements View.OnClickListener {
    static final String logTag = PermissionAcceptFragment.class.getSimpleName();

    private View view;
    private Button btnPermissionAccept;
    private Context mContext;
    private boolean isNativeCalled;
    /**
     * These boxed flags start false and are only ever set from primitives, so unboxing them in
     * onClick never meets null; together they pick one of four permission sets.
     */
    private Boolean isCameraPermission = false, isStoragePermission = false;

    // Permission check
    private final int KEY_PERMISSION = 999;
    /**
     * Holds the callback from the most recent ask call, and each ask method overwrites it, so only
     * the latest caller hears the result; it stays null until an ask method runs.
     */
    private PermissionResult permissionResult;
    private String[] permissionsAsk;

    public void setIsNativeCalled(boolean bIsNativeCalled) {
        isNativeCalled = bIsNativeCalled;
    }
    /**
     * Must run before the accept button is tapped, because onClick reads both flags to build the
     * permission array.
     */
    public void setUsePermission(boolean bUseCameraPermission, boolean bUseStoragePermission) {
        isCameraPermission = bUseCameraPermission;
        isStoragePermission = bUseStoragePermission;
    }


    private void internalRequestPermission(String[] permissions) {
        ArrayList<String> permissionsTo = new ArrayList<String>();
        // Drops permissions already held; for example, asking for {READ_PHONE_STATE, CAMERA} while
        // phone state is already granted leaves only CAMERA to request. getActivity() is used
        // here, so the fragment must be attached.
        for(int i = 0 ; i < permissions.length ; i++) {
            if(!isPermissionGranted(getActivity(), permissions[i])) {
                // Add only permission which is not given
                permissionsTo.add(permissions[i]);
            }
        }

        // When nothing is missing, the callback fires synchronously here instead of arriving later
        // through onRequestPermissionsResult.
        if (permissionsTo.isEmpty()) {
            // No need to ask the permission
            if (permissionResult != null) {
                permissionResult.permissionGranted();
            }
        } else {
            // Ask the permission
            String[] params = permissionsTo.toArray(new String[permissionsTo.size()]);
            // The system shows its prompt and delivers the answer to onRequestPermissionsResult
            // with this request code.
            requestPermissions(params, KEY_PERMISSION);
        }
    }
    /**
     * Unlike internalRequestPermission, this asks for every entry even if it is already granted,
     * so the answer comes back through onRequestPermissionsResult rather than directly.
     */
    private void internalRequestPermissionAllPermission(String[] permissions) {
        requestPermissions(permissions, KEY_PERMISSION);
    }

    // Custom method to know whether a permission is granted or not
    public boolean isPermissionGranted(Context pContext, String permission) {
        // Before Android M, permissions are granted at install time, so the check is skipped and
        // the result is true.
        boolean flag;
        //Getting the permission status
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            flag = PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(pContext, permission);
        else
            flag = true;
        //If permission is granted returning true
        if (flag) {
            return true;
        }

        //If permission is not granted returning false
        return false;
    }

    /**
     * Returns true only when every entry is granted; an empty array, or any device below Android
     * M, gives true.
     */
    public boolean isPermissionsGranted(Context pContext, String[] permission) {
        boolean flag = true;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        // The loop keeps going after a miss instead of stopping, but the result is the same: one
        // ungranted entry makes it false.
        for( String perm : permission) {
            if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(pContext, perm)) {
                flag = false;
            }
        }

        return flag;
    }

    public PermissionAcceptFragment() {
        // Required empty public constructor
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        MeerueLog.d(logTag, "onAttach()");
        mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Reuses a view already inflated by an earlier onCreateView call on this instance, so the
        // layout is inflated only once.
        if (view == null) {
            view = inflater.inflate(R.layout.permission_fragment_accept_layout, container, false);
        }
        MeerueLog.d(logTag, "onCreateView()");

        // The button is looked up and its listener attached on every call, including when the
        // cached view is reused.
        btnPermissionAccept = (Button)view.findViewById(R.id.btn_permission_accept);
        btnPermissionAccept.setOnClickListener(this);
        return view;
    }

    /**
     * Tapping the accept button is the only action handled; other ids fall through the switch and
     * do nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_permission_accept:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Picks the array from the two flags: camera only adds CAMERA, storage only
                    // adds WRITE_EXTERNAL_STORAGE, both add both, and neither leaves
                    // READ_PHONE_STATE alone. READ_PHONE_STATE is present in every case.
                    askCompactPermissions(
                            (isCameraPermission && (isStoragePermission==false)) ? new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA } :
                            ((isStoragePermission && (isCameraPermission==false)) ? new String[] {Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE } :
                            (isCameraPermission && isStoragePermission ? new String[] { Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE } : new String[]{Manifest.permission.READ_PHONE_STATE})), new PermissionResult() {
                        @Override
                        public void permissionGranted() {
                            Log.d(logTag, "permissionGranted");
                            // Saves the granted state under the key initPermission, then closes
                            // the dialog and continues sign-in on the host LoginActivity.
                            AppConfig.getInstance(mContext).setInitPermission("initPermission", true);
                            dismiss();
                            ((LoginActivity)getActivity()).onB2CSignIn();
                        }
                        @Override
                        public void permissionDenied() {
                            Log.d(logTag, "permissionDenied");
                            // Saves the denied state, closes the dialog and finishes the host
                            // activity, then opens this app's settings page so the permissions can
                            // be granted there.
                            AppConfig.getInstance(mContext).setInitPermission("initPermission", false);
                            dismiss();
                            ((LoginActivity)getActivity()).finish();
                            openSettingsApp(mContext);
                        }
                        @Override
                        public void permissionForeverDenied() {
                            // user has checked the 'Never ask again'
                            Log.d(logTag, "permissionForeverDenied");
                            // Only opens the settings page; unlike permissionDenied, it neither
                            // stores the flag nor dismisses the dialog.
                            openSettingsApp(mContext);
                        }
                    });


                } else {
                    // Below Android M there is no runtime prompt, so this takes the granted path
                    // directly without calling askCompactPermissions.
                    AppConfig.getInstance(mContext).setInitPermission("initPermission", true);
                    dismiss();
                    ((LoginActivity)getActivity()).onB2CSignIn();
                }
                break;

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MeerueLog.d(logTag, "onResume()");
    }

    @Override
    public void onPause() {
        super.onPause();
        MeerueLog.d(logTag, "onPause()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MeerueLog.d(logTag, "onDestroy()");
    }

    /**
     * Android calls this with the answer to requestPermissions; any request code other than
     * KEY_PERMISSION falls through to the empty default.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case KEY_PERMISSION: {
                List<String> perms = new LinkedList<String>();
                boolean allGranted = grantResults.length > 0;
                // An empty result (an interrupted request) or one result other than
                // PERMISSION_GRANTED makes the whole request count as denied.
                for (int grantResult : grantResults) {
                    if (grantResults.length <= 0 || grantResult != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                    }
                }

                // Without a stored callback, the answer is dropped.
                if (permissionResult != null) {
                    if (allGranted) {
                        permissionResult.permissionGranted();
                    } else {
                        boolean somePermissionsForeverDenied = false;
                        for(String perm : perms){
                            if(!shouldShowRequestPermissionRationale(perm)) {
                                //denied
                                somePermissionsForeverDenied = true;
                                permissionResult.permissionForeverDenied();
                                break;
                            }
                        }

                        if(!somePermissionsForeverDenied) {
                            permissionResult.permissionDenied();
                        }
                    }
                }
            } break;
            default: {
            }
            break;
        }
    }

    /**
     * Asks only for the entries not yet held; the callback may run before this method returns if
     * all of them are already granted.
     */
    public void askCompactPermissions(String[] permissions, PermissionResult permissionResult) {
        //ask for group permission
        this.permissionsAsk = permissions;
        this.permissionResult = permissionResult;
        internalRequestPermission(permissionsAsk);
    }
    /**
     * Requests the whole array without filtering out entries that are already granted.
     */
    public void askAllPermissions(String[] permissions, PermissionResult permissionResult) {
        this.permissionsAsk = permissions;
        this.permissionResult = permissionResult;
        internalRequestPermissionAllPermission(permissionsAsk);
    }

    /**
     * Single-permission form of askCompactPermissions, wrapping the name in a one-element array.
     */
    public void askCompactPermission(String permission, PermissionResult permissionResult) {
        //ask one permission
        this.permissionsAsk = new String[]{permission};
        this.permissionResult = permissionResult;
        internalRequestPermission(permissionsAsk);
    }

    /**
     * Opens the system details screen for this app. The context only supplies the package name,
     * while startActivity goes through the fragment, so the fragment must be attached to an
     * activity when this runs.
     */
    public void openSettingsApp(Context context){
        Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + context.getPackageName());
        i.setData(uri);
        startActivity(i);
    }

    /**
     * Sets the context used by the callbacks; onAttach later replaces it with the attaching
     * context.
     */
    public void setContext(Context context) {
        mContext = context;
    }
}
