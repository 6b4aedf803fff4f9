/*
 * Runs the login-time permission dialog: the user chooses optional camera and storage permissions
 * on top of READ_PHONE_STATE, can switch between Korean and English, then goes on to sign-in.
 * onCreateView sets the checkbox flags from the current grant state, and onClick toggles them
 * under rules that keep already-granted permissions checked. OK builds a permission array and
 * passes it through askCompactPermissions and internalRequestPermission to requestPermissions, and
 * onRequestPermissionsResult sends the outcome to the stored PermissionResult. Each OK outcome
 * saves "initPermission" as true, dismisses the dialog and calls the host LoginActivity's
 * onB2CSignIn. mContext must be set by onAttach or setContext before onCreateView, because
 * language lookup and permission checks read it.
 */
package com.velravo.fsmobileticket;

import android.Manifest;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;

import com.velravo.fsmobileticket.common.MeerueLog;
import com.velravo.fsmobileticket.common.SharedPreferenceHelper;
import com.velravo.fsmobileticket.permission.PermissionResult;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class InitPermissionFragment extends DialogFragment implements View.OnClickListener {

    private static final String TAG = "##" + InitPermissionFragment.class.getSimpleName();
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult ignores results with
     * any other code.
     */
    private final int KEY_PERMISSION = 999;
    /**
     * Reset to true on every onCreateView; the OK path requests READ_PHONE_STATE whatever this
     * flag holds.
     */
    private boolean isChkEssential = true;
    /**
     * Group flag for the optional permissions, kept true while the camera or storage flag is true.
     */
    private boolean isChkSelect = false;
    private boolean isChkCamera = false;
    private boolean isChkStorage = false;
    /**
     * Follows the essential checkbox, but it is only saved when Cancel is pressed.
     */
    private boolean mIsInitPermission = false;
    /**
     * Set through setIsNativeCalled; while true the essential checkbox cannot be unchecked.
     */
    private boolean isNativeCalled = false;

    /**
     * Shared Configuration whose locale is set by setAppLanguage and changeLanguage before it is
     * pushed into the resources.
     */
    Configuration configuration = new Configuration();

    private ImageButton mBtnKorean;
    private ImageButton mBtnEnglish;

    private ImageView mChkBoxEssential;
    private ImageView mChkBoxSelect;
    private ImageView mChkBoxCamera;
    private ImageView mChkBoxStorage;

    private TextView mPermissionContent1;
    private TextView mPermissionContent2;
    private TextView mPermssionTitleSub2;

    private Button mBtnCancel;
    private Button mBtnOk;

    // view, context instance
    private View view;
    private Context mContext;
    private LoginActivity mActivity;

    // permission instance
    private PermissionResult permissionResult;
    /**
     * Holds the array most recently passed to askCompactPermission(s).
     */
    private String[] permissionsAsk;

    public InitPermissionFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        MeerueLog.d(TAG, "onAttach() context");

        // Used for language lookup, permission checks and toasts; it replaces any context given
        // earlier through setContext.
        this.mContext = context;
    }

    private String getDeviceLanguage() {
        // Returns the language code of the current resource configuration, e.g. "ko";
        // setAppLanguage uses it only when no language has been saved.
        return mContext.getResources().getConfiguration().locale.getLanguage();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Runs before inflation, so the layout and the getString calls below resolve in the chosen
        // locale.
        setAppLanguage();

        // The view is kept in a field, so a later onCreateView on the same instance reuses it
        // instead of inflating again.
        if (view == null) {
            view = inflater.inflate(R.layout.permissionhelper_fragment_layout, container, false);
        }

        MeerueLog.d(TAG, "onCreateView()");

        mChkBoxEssential = (ImageView) view.findViewById(R.id.chkbox_enssential);
        mChkBoxSelect = (ImageView) view.findViewById(R.id.chkbox_select);
        mChkBoxCamera = (ImageView) view.findViewById(R.id.chkbox_select_camera);
        mChkBoxStorage = (ImageView) view.findViewById(R.id.chkbox_select_storage);
        mPermissionContent1 = (TextView) view.findViewById(R.id.permission_content1);
        mPermissionContent2 = (TextView) view.findViewById(R.id.permission_content2);
        mPermssionTitleSub2 = (TextView) view.findViewById(R.id.permssion_title_sub2);
        mBtnCancel = (Button) view.findViewById(R.id.btn_cancel);
        mBtnOk = (Button) view.findViewById(R.id.btn_ok);
        mBtnKorean = (ImageButton) view.findViewById(R.id.btn_korean);
        mBtnEnglish = (ImageButton) view.findViewById(R.id.btn_english);

        mChkBoxEssential.setOnClickListener(this);
        mChkBoxSelect.setOnClickListener(this);
        mChkBoxCamera.setOnClickListener(this);
        mChkBoxStorage.setOnClickListener(this);
        mBtnCancel.setOnClickListener(this);
        mBtnOk.setOnClickListener(this);
        mBtnKorean.setOnClickListener(this);
        mBtnEnglish.setOnClickListener(this);

        isChkEssential = true;
        // These string resources hold HTML markup, which Html.fromHtml turns into styled text.
        String htmlContent1 = getResources().getString(R.string.permission_content1);
        mPermissionContent1.setText(Html.fromHtml(htmlContent1));
        String htmlContent2 = getResources().getString(R.string.permission_content2);
        mPermissionContent2.setText(Html.fromHtml(htmlContent2));
        String htmlContent3 = getResources().getString(R.string.permssion_title_sub2);
        mPermssionTitleSub2.setText(Html.fromHtml(htmlContent3));

        // Below Android M permissions are granted at install, so both optional flags count as
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (PermissionChecker.checkSelfPermission(mContext, Manifest.permission.CAMERA) != PermissionChecker.PERMISSION_GRANTED) {
                isChkCamera = false;
            } else {
                isChkCamera = true;
            }

            if (PermissionChecker.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PermissionChecker.PERMISSION_GRANTED) {
                isChkStorage = false;
            } else {
                isChkStorage = true;
            }
        } else {
            isChkCamera = true;
            isChkStorage = true;
        }

        // check_03 is used for a set flag and check_02 for a cleared one, here and in onClick.
        if (isChkCamera) {
            mChkBoxCamera.setBackgroundResource(R.drawable.check_03);
        } else {
            mChkBoxCamera.setBackgroundResource(R.drawable.check_02);
        }

        if (isChkStorage) {
            mChkBoxStorage.setBackgroundResource(R.drawable.check_03);
        } else {
            mChkBoxStorage.setBackgroundResource(R.drawable.check_02);
        }

        // The group box follows the two optional flags; e.g. camera granted and storage not gives
        // isChkSelect true.
        if (isChkCamera || isChkStorage) {
            isChkSelect = true;
            mChkBoxSelect.setBackgroundResource(R.drawable.check_03);
        } else {
            isChkSelect = false;
            mChkBoxSelect.setBackgroundResource(R.drawable.check_02);
        }

        Log.d(TAG, "onCreateView: isNativeCalled : " + isNativeCalled);

        return view;
    }

    /**
     * Each branch handles one view id and returns; below Android M the checkbox branches only show
     * a toast.
     */
    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.chkbox_enssential) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                isChkEssential = !isChkEssential;
                if (isChkEssential) {
                    mChkBoxEssential.setBackgroundResource(R.drawable.check_03);
                    mIsInitPermission = true;
                    // 네이티브에서 호출된 경우 필수 권한 체크를 해제할 수 없음
                } else if (isNativeCalled) {
                    // Undoes the toggle so the essential flag stays true, and returns before any
                    // image changes.
                    isChkEssential = !isChkEssential;
                    Toast.makeText(mContext, getString(R.string.btn_permission_option), Toast.LENGTH_LONG).show();
                    return;
                } else {
                    mChkBoxEssential.setBackgroundResource(R.drawable.check_02);
                    mIsInitPermission = false;
                }
            } else {
                Toast.makeText(mContext, getString(R.string.btn_permission_already_when_install), Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (view.getId() == R.id.chkbox_select) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Checking the group selects both optional permissions; unchecking clears only the
                // ones not yet granted and shows a toast for each granted one.
                isChkSelect = !isChkSelect;
                if (isChkSelect) {
                    mChkBoxSelect.setBackgroundResource(R.drawable.check_03);
                    mChkBoxCamera.setBackgroundResource(R.drawable.check_03);
                    mChkBoxStorage.setBackgroundResource(R.drawable.check_03);
                    isChkCamera = true;
                    isChkStorage = true;
                } else {
                    if (PermissionChecker.checkSelfPermission(mContext, android.Manifest.permission.CAMERA) == PermissionChecker.PERMISSION_GRANTED) {
                        Toast.makeText(mContext, getString(R.string.btn_permission_include_already_granted), Toast.LENGTH_LONG).show();
                    } else {
                        mChkBoxCamera.setBackgroundResource(R.drawable.check_02);
                        isChkCamera = false;
                    }

                    if (PermissionChecker.checkSelfPermission(mContext, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PermissionChecker.PERMISSION_GRANTED) {
                        Toast.makeText(mContext, getString(R.string.btn_permission_include_already_granted), Toast.LENGTH_LONG).show();
                    } else {
                        mChkBoxStorage.setBackgroundResource(R.drawable.check_02);
                        isChkStorage = false;
                    }

                    // E.g. camera granted and storage not: the camera stays true, storage is
                    // cleared and the group flag goes back to true; its image was never changed,
                    // so it still shows checked.
                    if (isChkCamera || isChkStorage) {
                        isChkSelect = true;
                        return;
                    }

                    isChkSelect = false;
                    mChkBoxSelect.setBackgroundResource(R.drawable.check_02);
                }
            } else {
                Toast.makeText(mContext, getString(R.string.btn_permission_already_when_install), Toast.LENGTH_LONG).show();
            }
            return;
        }

        if (view.getId() == R.id.chkbox_select_camera) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Turning camera on also checks the group; turning it off only works while CAMERA
                // is not granted, otherwise the flag is set back to true and a toast is shown.
                isChkCamera = !isChkCamera;
                if (isChkCamera) {
                    mChkBoxCamera.setBackgroundResource(R.drawable.check_03);
                    mChkBoxSelect.setBackgroundResource(R.drawable.check_03);
                    isChkSelect = true;
                } else if (PermissionChecker.checkSelfPermission(mContext, android.Manifest.permission.CAMERA) != PermissionChecker.PERMISSION_GRANTED) {
                    mChkBoxCamera.setBackgroundResource(R.drawable.check_02);

                    // The group stays checked while storage is still chosen.
                    if (isChkStorage) {
                        return;
                    }

                    isChkSelect = false;
                    mChkBoxSelect.setBackgroundResource(R.drawable.check_02);
                } else {
                    isChkCamera = true;
                    Toast.makeText(mContext, getString(R.string.btn_permission_already_granted), Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(mContext, getString(R.string.btn_permission_already_when_install), Toast.LENGTH_LONG).show();
            }
            return;
        }

        if (view.getId() == R.id.chkbox_select_storage) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Mirrors the camera branch, with storage and camera swapped.
                isChkStorage = !isChkStorage;
                if (isChkStorage) {
                    mChkBoxStorage.setBackgroundResource(R.drawable.check_03);
                    mChkBoxSelect.setBackgroundResource(R.drawable.check_03);
                    isChkSelect = true;
                } else if (PermissionChecker.checkSelfPermission(mContext, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PermissionChecker.PERMISSION_GRANTED) {
                    mChkBoxStorage.setBackgroundResource(R.drawable.check_02);

                    if (isChkCamera) {
                        return;
                    }

                    isChkSelect = false;
                    mChkBoxSelect.setBackgroundResource(R.drawable.check_02);
                } else {
                    isChkStorage = true;
                    Toast.makeText(mContext, getString(R.string.btn_permission_already_granted), Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(mContext, getString(R.string.btn_permission_already_when_install), Toast.LENGTH_LONG).show();
            }
            return;
        }

        if (view.getId() == R.id.btn_cancel) {
            // Cancel saves mIsInitPermission, which may be false, then finishes the host, which is
            // cast to LoginActivity.
            AppConfig.getInstance(mContext).setInitPermission("initPermission", mIsInitPermission);
            ((LoginActivity)getActivity()).finish();
            return;
        }

        if (view.getId() == R.id.btn_ok) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                String[] permission;

                // READ_PHONE_STATE always comes first; e.g. camera true and storage false gives
                // [READ_PHONE_STATE, CAMERA].
                if (isChkCamera && !isChkStorage) {
                    permission = new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA};
                } else if (!isChkCamera && isChkStorage) {
                    permission = new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                } else if (isChkCamera && isChkStorage) {
                    permission = new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                } else {
                    permission = new String[]{Manifest.permission.READ_PHONE_STATE};
                }

                // All three outcomes act the same way, so the dialog moves on to sign-in whether
                // the user grants or refuses.
                askCompactPermissions(permission, new PermissionResult() {
                    @Override
                    public void permissionGranted() {
                        AppConfig.getInstance(mContext).setInitPermission("initPermission", true);
                        dismiss();
                        ((LoginActivity)getActivity()).onB2CSignIn();
                    }

                    @Override
                    public void permissionDenied() {
                        AppConfig.getInstance(mContext).setInitPermission("initPermission", true);
                        dismiss();
                        ((LoginActivity)getActivity()).onB2CSignIn();
                    }

                    @Override
                    public void permissionForeverDenied() {
                        AppConfig.getInstance(mContext).setInitPermission("initPermission", true);
                        dismiss();
                        ((LoginActivity)getActivity()).onB2CSignIn();
                    }
                });
            } else {
                // Below Android M there is nothing to request at runtime, so it goes straight to
                // sign-in.
                AppConfig.getInstance(mContext).setInitPermission("initPermission", true);
                dismiss();
                ((LoginActivity)getActivity()).onB2CSignIn();
            }
            return;
        }

        if (view.getId() == R.id.btn_korean) {
            Log.d(TAG, "onClick: korea");
            changeLanguage(Locale.KOREAN);
            return;
        }

        if (view.getId() == R.id.btn_english) {
            Log.d(TAG, "onClick: english");
            changeLanguage(Locale.ENGLISH);
            return;
        }
    }

    private void setAppLanguage() {
        // A saved "language" value takes priority; when none is saved the default is returned and
        // the device language is used.
        String lang = SharedPreferenceHelper.getSharedPreferenceString(mContext, "language", "");
        if (lang.equals("")) {
            lang = getDeviceLanguage();
        }

        // Only "ko" selects Korean; any other code, e.g. "fr", falls back to English.
        if (lang.equals("ko")) {
            configuration.locale = Locale.KOREAN;
        } else {
            configuration.locale = Locale.ENGLISH;
        }
        getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
    }

    public void changeLanguage(Locale locale) {
        // The dialog is dismissed first; the host's reloadPermission then takes over.
        dismiss();

        configuration.locale = locale;
        getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
        // Saves the code, e.g. "ko", so setAppLanguage picks it up the next time the dialog is
        // created.
        SharedPreferenceHelper.setSharedPreferenceString(mContext, "language", configuration.locale.getLanguage());

        // initpermission 버튼 갱신
        ((LoginActivity)getActivity()).reloadPermission();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MeerueLog.d(TAG, "onDestroy()");
    }

    @Override
    public void onPause() {
        super.onPause();
        MeerueLog.d(TAG, "onPause()");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case KEY_PERMISSION:

                // Empty results, as with an interrupted request, count as not granted; one DENIED
                // entry also clears the flag, e.g. [GRANTED, DENIED] leads to permissionDenied.
                boolean grant = grantResults.length > 0;
                List<String> deniedPermissionList = new LinkedList<>();

                // if the result is empty or at least one is denied, "grant"'s value is false
                for (int grantResult : grantResults) {
                    if (!(grantResults.length > 0 && grantResult == PackageManager.PERMISSION_GRANTED)) {
                        grant = false;
                    }
                }

                // If no callback is stored, the result is dropped.
                if (permissionResult != null) {
                    if (grant) {
                        permissionResult.permissionGranted();
                    } else {
                        // On denial, the first listed permission for which no rationale should be
                        // shown reports permissionForeverDenied instead of permissionDenied.
                        for (String permission : deniedPermissionList) {
                            // user refuse to grant permission if this method return false.
                            if (!shouldShowRequestPermissionRationale(permission)) {
                                permissionResult.permissionForeverDenied();
                                return;
                            }
                        }
                        permissionResult.permissionDenied();
                    }
                }
        }
    }

    /**
     * Requests only the permissions not yet granted; e.g. [READ_PHONE_STATE, CAMERA] with CAMERA
     * granted requests just READ_PHONE_STATE. If none are missing, the callback runs at once and
     * no system dialog appears.
     */
    private void internalRequestPermission(String[] permissionAskList) {
        //creating new list to store denied permissions
        List<String> permissionList = new ArrayList<>();

        for (int i = 0; i < permissionAskList.length; i++) {
            // getActivity is used here, so the fragment must be attached.
            if (!isPermissionGranted(getActivity(), permissionAskList[i]))
                permissionList.add(permissionAskList[i]);
        }

        if (permissionList.isEmpty()) {
            if (permissionResult != null) {
                permissionResult.permissionGranted();
            }
        } else {
            String[] newPermissionList = new String[permissionList.size()];
            newPermissionList = permissionList.toArray(newPermissionList);
            // The answer comes back through onRequestPermissionsResult with KEY_PERMISSION.
            requestPermissions(newPermissionList, KEY_PERMISSION);
        }
    }

    /**
     * @param context context used to check the permission
     * @param permission Check the permission you want
     * @return true if user grant the permission, false otherwise
     */
    public boolean isPermissionGranted(Context context, String permission) {
        // Below Android M this always returns true; from M on it checks the actual grant state.
        return android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     *
     * @param context context used to check the permissions
     * @param permissions Check the permissions you want
     * @return true if user grant all the permission, false otherwise
     */
    public boolean isPermissionsGranted(Context context, String[] permissions) {
        // Checks every entry without stopping early; an empty array gives true.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            boolean isAllGranted = true;

            // if at least one is denied, "isAllGranted"'s value is false
            for (String permission : permissions) {
                if (!(ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED)) {
                    isAllGranted = false;
                }
            }
            return isAllGranted;
        }
    }

    /**
     * The callback is stored before the request, so onRequestPermissionsResult can find it; a new
     * call replaces any earlier callback.
     */
    public void askCompactPermission(String permission, PermissionResult callback) {
        //Just ask for one permission
        permissionsAsk = new String[]{permission};
        permissionResult = callback;
        internalRequestPermission(permissionsAsk);
    }

    public void askCompactPermissions(String[] permissionsList, PermissionResult callback) {
        //Ask for multiple permissions
        permissionsAsk = permissionsList;
        permissionResult = callback;
        internalRequestPermission(permissionsAsk);
    }

    /**
     * open the screen that user can manually grant permission
     */
    public void openSettingsApp(Context context) {
        // Opens the system details screen for this app's package through a "package:" URI.
        Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + context.getPackageName());
        i.setData(uri);
        startActivity(i);
    }

    /**
     * onAttach later overwrites this with the attaching context.
     */
    public void setContext(Context context) {
        this.mContext = context;
    }

    /**
     * Call before the user interacts with the dialog; it only affects unchecking the essential
     * box.
     */
    public void setIsNativeCalled(boolean called) {
        this.isNativeCalled = called;
    }
}
