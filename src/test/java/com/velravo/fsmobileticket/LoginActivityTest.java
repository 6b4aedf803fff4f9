/*
 * Exercises LoginActivity under Robolectric against StubServer. It covers the first-run consent
 * screen and its check boxes, the answers to runtime permission requests, and sign-in opening
 * MainActivity with home URL, user and app-list extras. It also covers the failure and update
 * dialogs, the settings popup, QR settings codes, and how AppConfig keeps its values. setUp drops
 * the AppConfig singleton and copies the server's group entry, and restore puts both back, so a
 * test may remove or edit the group. Helpers wait through Page.waitFor for dialogs and started
 * activities, and answerPermissions answers the last permission request as the system would.
 */
package com.velravo.fsmobileticket;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.velravo.fsmobileticket.common.KaonEncrypt;
import com.velravo.fsmobileticket.common.SharedPreferenceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /** The group raw/profile names, as the stand-in server holds it; put back as it was after each test. */
    private final String groupId = "VELRAVO-HQ";
    /**
     * group is the live map held by StubServer; saved is the copy taken in setUp.
     */
    private Map<String, Object> group, saved;

    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> heldGroups() throws Exception {
        Field running = StubServer.class.getDeclaredField("running"), groups = StubServer.class.getDeclaredField("groups");
        running.setAccessible(true);
        groups.setAccessible(true);
        // running is read as a static field (get with null); groups is read from that instance.
        return (Map<String, Map<String, Object>>) groups.get(running.get(null));
    }

    @Before
    public void setUp() throws Exception {
        // Done before each test so AppConfig is built anew from the stored preferences.
        reloadConfig();
        StubServer.start(0);
        group = StubServer.group(groupId);
        // A shallow copy: top-level values changed with put are restored, but nested objects are
        // shared.
        saved = new HashMap<>(group);
    }

    @After
    public void restore() throws Exception {
        reloadConfig();
        // Restoring in place keeps the same map object; putting it back again covers tests that
        // removed it from the server.
        group.clear();
        group.putAll(saved);
        heldGroups().put(groupId, group);
    }

    /** AppConfig is a singleton: drop it, so the next getInstance loads from the stored preferences. */
    private static void reloadConfig() throws Exception {
        // Must match the name of AppConfig's static instance field.
        Field f = AppConfig.class.getDeclaredField("mInstance");
        f.setAccessible(true);
        f.set(null, null);
    }

    private static AppConfig config() {
        return AppConfig.getInstance(RuntimeEnvironment.getApplication());
    }

    private static LoginActivity launch(boolean consented, boolean nativeCalled) {
        // The consent flag is stored before launch: false shows the consent screen, and true goes
        // straight to sign-in unless isNativeCalled is set.
        config().setInitPermission("initPermission", consented);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.velravo.fsmobileticket");
        // With isNativeCalled the consent screen is shown even when consent is already stored, as
        // the re-ask tests rely on.
        if (nativeCalled) launch.putExtra("isNativeCalled", true);
        return Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
    }

    private static void click(Activity a, int id) {
        // Idling runs the work the click posted before the test looks at the result.
        a.findViewById(id).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Waits for a ConfirmDialog with the message and returns it. */
    private static Dialog dialog(String message) {
        // Waits for the message itself, because an earlier dialog may still be the latest one.
        Page.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && message.equals(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.message)));
        return ShadowDialog.getLatestDialog();
    }

    private static Intent started(Activity a) {
        Page.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    /** The permission request the activity (or its fragment) sent; the system answers it with the given results. */
    private static String[] answerPermissions(Activity a, boolean grant) {
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        // A permission request shows up as a started activity for result; assertSame also takes
        // the same intent off the plain started queue, so later started() calls see the next
        // activity.
        assertSame(request.intent, shadowOf(a).getNextStartedActivity());
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Granting also updates the application's permission state, so later permission checks
        // agree with the answer.
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        // Delivered the way the system permission dialog returns it: RESULT_OK with the names and
        // a result array of equal length.
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        idle();
        return names;
    }

    @Test
    public void startShowsB2CScreenAndConsentOnFirstRun() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.velravo.fsmobileticket");
        // With no stored consent, the default launch shows the consent screen.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        assertNotNull(activity.findViewById(R.id.root_layout));
        View ok = activity.findViewById(R.id.btn_ok);
        assertNotNull("consent screen shown", ok);
        assertTrue(ok.isShown());
    }

    @Test
    public void consentOkAsksCheckedPermissionsAndSignsInCancelStoresAndCloses() {
        LoginActivity a = launch(false, false);
        // Only the camera box is ticked, so the request is phone state, which is always asked,
        // then camera, without storage.
        click(a, R.id.chkbox_select_camera);
        click(a, R.id.btn_ok);
        assertArrayEquals(new String[]{READ_PHONE_STATE, CAMERA}, answerPermissions(a, true));
        // Granting stores consent, and sign-in then opens MainActivity.
        assertTrue(config().getInitPermission("initPermission"));
        assertEquals(MainActivity.class.getName(), started(a).getComponent().getClassName());

        LoginActivity again = launch(true, true);
        // Cancel on a re-asked consent clears the stored flag and closes the activity.
        click(again, R.id.btn_cancel);
        assertFalse(config().getInitPermission("initPermission"));
        assertTrue(again.isFinishing());
    }

    @Test
    public void consentLanguageButtonsReloadTheScreenAndKeepTheChoice() {
        LoginActivity a = launch(false, false);
        // Each language button stores its code under "language" ("ko" or "en") and reloads the
        // screen text in that language.
        click(a, R.id.btn_korean);
        assertTrue(text(a.getWindow().getDecorView(), R.id.permission_content1).startsWith("전화"));
        assertEquals("ko", SharedPreferenceHelper.getSharedPreferenceString(a, "language", ""));
        click(a, R.id.btn_english);
        assertTrue(text(a.getWindow().getDecorView(), R.id.permission_content1).startsWith("Phone"));
        assertEquals("en", SharedPreferenceHelper.getSharedPreferenceString(a, "language", ""));
    }

    @Test
    public void b2cSignInHandsHomeUserAndAppsToMainActivity() {
        // Stored consent makes the activity sign in at once without user input.
        LoginActivity a = launch(true, false);
        Intent main = started(a);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // "hu" is the server base URL plus the group's homeURL, "um" is user JSON carrying the
        // groupID, and "al" is the app list JSON.
        assertEquals("https://ticket-portal.example" + group.get("homeURL"), main.getStringExtra("hu"));
        assertTrue(main.getStringExtra("um").contains("\"groupID\":\"" + groupId + "\""));
        assertTrue(main.getStringExtra("al").contains("\"appID\":\"meal\""));
        assertTrue(main.getStringExtra("al").contains("\"appID\":\"notice\""));
        // LoginActivity finishes once it has handed off to MainActivity.
        assertTrue(a.isFinishing());
    }

    @Test
    public void b2cSignInFailuresEndInTheirDialogs() throws Exception {
        // With the group unknown to the server, sign-in ends in the failure dialog.
        heldGroups().remove(groupId);
        launch(true, false);
        dialog("Sign-in failed.");

        heldGroups().put(groupId, group);
        // With authorized false the server answers, but the activity shows the authority dialog
        // instead of opening MainActivity.
        group.put("authorized", false);
        launch(true, false);
        dialog("You don't have authority to execuete Meerue Apps");

        // Opening and closing a socket yields a port nobody listens on, so the connection fails
        // and the service-unavailable dialog appears.
        int unused;
        try (ServerSocket s = new ServerSocket(0)) {
            unused = s.getLocalPort();
        }
        config().setServerURL("http://127.0.0.1:" + unused + "/");
        launch(true, false);
        dialog("The service is not available right now. Please try again later.");
    }

    @Test
    public void versionMismatchUpdateOnlyOrUpdateOrContinue() throws Exception {
        // A server version above the app's triggers the update dialog. updateType 1 hides cancel,
        // and OK opens the download path under the server base with ACTION_VIEW.
        group.put("version", "2.30");
        group.put("path", "/download/fsmobileticket-2.30.apk");
        group.put("updateType", 1);
        LoginActivity a = launch(true, false);
        Dialog d = dialog("A new version is available. Do you want to update now?");
        assertEquals(View.GONE, d.findViewById(R.id.confirm_cancel).getVisibility());
        a.onClick(d.findViewById(R.id.confirm_ok));
        Intent update = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, update.getAction());
        assertEquals("https://ticket-portal.example/download/fsmobileticket-2.30.apk", update.getDataString());

        // updateType 2 shows cancel, and cancel continues to MainActivity with the same extras as
        // a normal sign-in.
        group.put("updateType", 2);
        // Cleared so dialog() cannot match the previous activity's dialog, which has the same
        // message.
        ShadowDialog.reset();
        LoginActivity b = launch(true, false);
        d = dialog("A new version is available. Do you want to update now?");
        assertEquals(View.VISIBLE, d.findViewById(R.id.confirm_cancel).getVisibility());
        b.onClick(d.findViewById(R.id.confirm_cancel));
        Intent main = shadowOf(b).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("https://ticket-portal.example" + group.get("homeURL"), main.getStringExtra("hu"));
        assertTrue(main.getStringExtra("al").contains("meal"));
    }

    private static View openSettings(LoginActivity a) {
        // The settings button has no id and is found by position: the second child of the root
        // layout's first child. Changing that layout breaks this lookup.
        ViewGroup screen = (ViewGroup) ((ViewGroup) a.findViewById(R.id.root_layout)).getChildAt(0);
        screen.getChildAt(1).performClick();
        return a.findViewById(R.id.popup_root);
    }

    @Test
    public void settingsPopupShowsAndSavesUrlsWithTrailingSlash() {
        LoginActivity a = launch(false, false);
        View popup = openSettings(a);
        EditText server = popup.findViewById(R.id.setting_input), portal = popup.findViewById(R.id.setting_input_portal);
        // Stored URLs end with a slash.
        assertEquals("https://ticket-portal.example/", server.getText().toString());
        assertEquals("https://ticket-portal.example/portal/", portal.getText().toString());
        // Entered without a trailing slash; save appends one to each URL and closes the popup.
        server.setText("http://10.0.0.5:8080");
        portal.setText("http://10.0.0.5:8080/portal");
        click(a, R.id.setting_save);
        assertEquals("http://10.0.0.5:8080/", config().getServerURL());
        assertEquals("http://10.0.0.5:8080/portal/", config().getPortalURL());
        assertNull(a.findViewById(R.id.popup_root));

        popup = openSettings(a);
        assertEquals("http://10.0.0.5:8080/", ((EditText) popup.findViewById(R.id.setting_input)).getText().toString());
        ((EditText) popup.findViewById(R.id.setting_input_portal)).setText("");
        click(a, R.id.setting_save);
        dialog("Please enter both the server URL and the portal URL.");
        assertEquals("http://10.0.0.5:8080/portal/", config().getPortalURL());
    }

    private static void scan(LoginActivity a, String code) {
        openSettings(a);
        // The QR icon asks for confirmation, and OK starts ScannerActivity for result; the scan is
        // answered with the "result" extra that ScannerActivity uses.
        click(a, R.id.qr_icon);
        Dialog d = dialog("Do you want to set up the server by scanning a QR code?");
        a.onClick(d.findViewById(R.id.confirm_ok));
        ShadowActivity.IntentForResult scan = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("com.velravo.fsmobileticket.scanner.ScannerActivity", scan.intent.getComponent().getClassName());
        shadowOf(a).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("result", code));
        idle();
    }

    @Test
    public void qrSettingsSaveTheServerUrlFromAKaonSettingCode() {
        LoginActivity a = launch(false, false);
        scan(a, "KaonSetting://" + KaonEncrypt.enc("Plant;http://10.0.0.7:8080/"));
        assertEquals("http://10.0.0.7:8080/", config().getServerURL());
        dialog("The server settings have been saved.\nPlant\nhttp://10.0.0.7:8080/");

        // A code without the prefix, or without the ";url" part, is rejected and leaves the server
        // URL unchanged.
        scan(a, "http://10.0.0.8/");
        dialog("This QR code is not a valid settings code.");
        scan(a, "KaonSetting://" + KaonEncrypt.enc("Plant"));
        dialog("This QR code is not a valid settings code.");
        assertEquals("http://10.0.0.7:8080/", config().getServerURL());
        // A URL without a trailing slash gets one, as in the settings popup.
        scan(a, "KaonSetting://" + KaonEncrypt.enc("Plant;http://10.0.0.9:8080"));
        assertEquals("http://10.0.0.9:8080/", config().getServerURL());
    }

    @Test
    public void acceptScreenAsksPermissionsThenSignsInOrOpensSettings() {
        LoginActivity a = launch(false, false);
        // After these arguments, the accept button asks for all three permissions. Denial clears
        // consent, finishes, and opens this package's app-details settings.
        a.acceptPermission(false, true, true);
        idle();
        click(a, R.id.btn_permission_accept);
        assertArrayEquals(new String[]{READ_PHONE_STATE, CAMERA, WRITE_EXTERNAL_STORAGE}, answerPermissions(a, false));
        assertFalse(config().getInitPermission("initPermission"));
        assertTrue(a.isFinishing());
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.velravo.fsmobileticket", settings.getDataString());

        LoginActivity b = launch(false, false);
        // These arguments make the accept button ask only for phone state; granting it stores
        // consent and opens MainActivity.
        b.acceptPermission(false, false, false);
        idle();
        click(b, R.id.btn_permission_accept);
        assertArrayEquals(new String[]{READ_PHONE_STATE}, answerPermissions(b, true));
        assertTrue(config().getInitPermission("initPermission"));
        assertEquals(MainActivity.class.getName(), started(b).getComponent().getClassName());
    }

    private static boolean checked(Activity a, int box) {
        // A box counts as checked when its background was created from check_03.
        return shadowOf(a.findViewById(box).getBackground()).getCreatedFromResId() == R.drawable.check_03;
    }

    @Test
    public void consentBoxRules() {
        int camera = R.id.chkbox_select_camera, storage = R.id.chkbox_select_storage, select = R.id.chkbox_select;
        LoginActivity a = launch(false, false);
        assertFalse(checked(a, camera) || checked(a, storage) || checked(a, select));
        // Checking an optional box also checks the select box.
        click(a, camera);
        assertTrue(checked(a, camera) && checked(a, select));
        click(a, storage);
        // Unchecking camera leaves select checked while storage is still checked.
        click(a, camera);
        assertFalse(checked(a, camera));
        assertTrue("storage still checked", checked(a, select));
        // Unchecking the last optional box clears select.
        click(a, storage);
        assertFalse(checked(a, storage) || checked(a, select));
        // Select with nothing checked checks both optional boxes.
        click(a, select);
        assertTrue(checked(a, camera) && checked(a, storage) && checked(a, select));
        click(a, R.id.btn_ok);
        assertArrayEquals(new String[]{READ_PHONE_STATE, CAMERA, WRITE_EXTERNAL_STORAGE}, answerPermissions(a, false));

        // Camera already granted, consent asked again from the page: granted and essential boxes stay checked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        // When consent is asked again with camera already granted, camera and select start
        // checked.
        LoginActivity b = launch(true, true);
        assertTrue(checked(b, camera) && checked(b, select));
        // A box whose permission is already granted cannot be unchecked.
        click(b, camera);
        assertTrue(checked(b, camera));
        click(b, storage);
        // Select here unchecks storage but leaves the granted camera box checked.
        click(b, select);
        assertTrue(checked(b, camera) && checked(b, select));
        assertFalse(checked(b, storage));
        // The essential box stays checked and a toast explains why.
        click(b, R.id.chkbox_enssential);
        assertTrue(checked(b, R.id.chkbox_enssential));
        assertEquals("The required permission cannot be unchecked.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appConfigSettersAnswerNoChangeAndPersistAcrossAReload() throws Exception {
        AppConfig c = config();
        // Defaults: an empty GCM registration id and no auth key.
        assertEquals("", c.getGCMRegistrationID());
        assertNull(c.getAuthKey());
        // The URL setters return false when the value is unchanged, while the GCM id and auth key
        // setters return true even for the same value.
        assertFalse("unchanged", c.setServerURL("https://ticket-portal.example/"));
        assertFalse("unchanged", c.setPortalURL("https://ticket-portal.example/portal/"));
        assertTrue(c.setServerURL("http://10.0.0.5/"));
        assertTrue(c.setPortalURL("http://10.0.0.5/portal/"));
        assertTrue(c.setGCMRegistrationID("push-1"));
        assertTrue("unchanged", c.setGCMRegistrationID("push-1"));
        assertTrue(c.setAuthKey("key-1"));
        assertTrue("unchanged", c.setAuthKey("key-1"));
        c.setInitPermission("initPermission", true);

        // A new instance must read every value back from the stored preferences.
        reloadConfig();
        AppConfig r = config();
        assertNotSame(c, r);
        assertEquals("http://10.0.0.5/", r.getServerURL());
        assertEquals("http://10.0.0.5/portal/", r.getPortalURL());
        assertEquals("push-1", r.getGCMRegistrationID());
        assertEquals("key-1", r.getAuthKey());
        assertTrue(r.getInitPermission("initPermission"));
        // Setting null is stored too, and reads back as null after a reload.
        assertTrue(r.setAuthKey(null));
        reloadConfig();
        assertNull(config().getAuthKey());
    }
}
