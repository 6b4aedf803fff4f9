/*
 * Robolectric tests that drive MainActivity through its JavaScript bridge with Page.call and check
 * what the app answers the page. An answer is read either as the WebView's last URL or, in full,
 * from the "JSInterface" log. Each test opens the home page with open() and then plays the other
 * side of a device job: it grants permissions, registers fake activities, packages, a content
 * provider and a sensor with the shadow managers, and hands results back with receiveResult.
 * Uploads and push registrations go to a StubServer started before every test. waitAnswer polls
 * for answers that arrive from background work.
 */
package com.velravo.fsmobileticket;

import static android.Manifest.permission.*;
import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.velravo.fsmobileticket.common.ConfirmDialog;
import com.velravo.fsmobileticket.scanner.ScannerActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/** MainActivity's jobs that reach the device: camera, gallery, scanner, sensors, other apps, permissions, push, network, rooting. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityDeviceTest {
    /**
     * Kept beyond open() because networkChangesAndTappedPushesReachThePage sends new intents to
     * the running activity through it.
     */
    private ActivityController<MainActivity> controller;
    /**
     * a and sa are set only by open(), so every test calls it before using them.
     */
    private MainActivity a;
    private ShadowActivity sa;

    @Before
    public void start() {
        ReflectionHelpers.setStaticField(AppConfig.class, "mInstance", null); // default server and portal URLs
        // pushSettingsAndRegister calls start(0) again to reach the server's registrations map.
        StubServer.start(0);
    }

    /**
     * Builds MainActivity on Page.HOME and keeps its shadow;
     * rootedDeviceShowsTheNoticeWhoseOkCloses calls it once per round to get a fresh activity.
     */
    private void open() {
        controller = Page.start(Page.HOME);
        a = controller.get();
        sa = shadowOf(a);
    }

    /** The page's last answer to callback cb, read from the log of answers the app keeps. */
    private static JSONObject answer(String cb) throws Exception {
        // A logged answer looks like javascript:cb('{...}'), so the JSON lies between this prefix
        // and the closing "')", the last two characters; for javascript:cb1('{"resultCode":1}')
        // that is {"resultCode":1}.
        String p = "javascript:" + cb + "('", last = null;
        // Later entries overwrite earlier ones, so a callback answered more than once yields its
        // latest answer, and one never answered yields null.
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("JSInterface")) if (l.msg.startsWith(p)) last = l.msg;
        return last == null ? null : new JSONObject(last.substring(p.length(), last.length() - 2));
    }

    private JSONObject waitAnswer(String cb) throws Exception {
        // Waits until the page's last URL is a call of cb, which covers answers sent after an
        // upload or a registration finishes, then parses the full JSON from the log.
        Page.waitFor(() -> Page.lastUrl(a).startsWith("javascript:" + cb + "("));
        return answer(cb);
    }

    /**
     * Writes a black w by h JPEG, creating its folders first, and returns the file's bytes so a
     * test can compare them with what reaches the server.
     */
    private static byte[] jpeg(File f, int w, int h) throws Exception {
        f.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", f);
        return Files.readAllBytes(f.toPath());
    }

    /** Camera and storage allowed; FileProvider forgets the roots it cached for an earlier test's storage. */
    private void camera() {
        shadowOf(a.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, CAMERA);
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /** The file behind the app's FileProvider URI ("MealTicket" names the folder of that name). */
    private static File file(Intent capture) {
        // The URI path is joined to the external storage root, so the test writes exactly the file
        // the app will read.
        return new File(Environment.getExternalStorageDirectory(), ((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
    }

    /** The camera app writes a shot where it is told, then a crop app leaves it as it is. */
    private byte[] shoot(Intent cam) throws Exception {
        // The bytes written here are what the caller expects back unchanged, because the crop step
        // below returns RESULT_OK without touching the file.
        byte[] shot = jpeg(file(cam), 40, 30);
        ResolveInfo crop = new ResolveInfo();
        crop.activityInfo = new ActivityInfo();
        crop.activityInfo.packageName = "com.android.camera";
        crop.activityInfo.name = "com.android.camera.Crop";
        // The crop intent the app builds must match this one in action, data and type for the
        // package manager to resolve it to the registered crop activity.
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent("com.android.camera.action.CROP")
                .setDataAndType((Uri) cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT), "image/*"), crop);
        // The camera result carries no data; the app finds the shot through the output URI it put
        // in the capture intent.
        sa.receiveResult(cam, RESULT_OK, null);
        Intent cropping = sa.getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", cropping.getAction());
        sa.receiveResult(cropping, RESULT_OK, null);
        return shot;
    }

    /** Fetches an uploaded file from the server and checks who uploaded it. */
    private static byte[] uploaded(JSONObject answer) throws Exception {
        // A resultCode of 0 is the success answer; PHOTO then holds a URL on the stub server.
        assertEquals(0, answer.getInt("resultCode"));
        HttpURLConnection c = (HttpURLConnection) new URL(answer.getString("PHOTO")).openConnection();
        // The header proves the file arrived through the stub's upload handler with the uploader
        // the app sends.
        assertEquals("VELRAVO-HQ", c.getHeaderField("X-Uploaded-By"));
        return c.getInputStream().readAllBytes();
    }

    /** The picture the gallery app hands out: its path and orientation. */
    public static class Gallery extends ContentProvider {
        /**
         * Set by the test before the app queries; the cursor always has exactly one row.
         */
        static Object[] row;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] cols, String s, String[] sa, String o) {
            MatrixCursor c = new MatrixCursor(cols);
            // Arrays.copyOf pads with null or cuts the row to the requested column count, so the
            // row's values must follow the order of the app's projection, here path then
            // orientation.
            c.addRow(Arrays.copyOf(row, cols.length));
            return c;
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] sa) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] sa) { return 0; }
    }

    @Test
    public void takePhotoAnswersBase64OrTheUploadedUrl() throws Exception {
        open();
        camera();
        // camera, photo, base64: the cropped shot comes back as a JPEG in base64
        Page.call(a, "takePhoto", "{\"type\":257,\"callback\":\"cb1\"}");
        // With a type given, the app first starts the image-capture activity for a result.
        Intent cam = sa.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
        shoot(cam);
        JSONObject r = answer("cb1");
        assertEquals(0, r.getInt("resultCode"));
        // ImageIO.read returns null for bytes it cannot decode, so a non-null image shows the
        // base64 holds a readable picture.
        assertNotNull(ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(r.getString("PHOTO")))));

        // gallery, photo, upload: the picked picture turned by its orientation, answered as the server's URL
        Robolectric.setupContentProvider(Gallery.class, "gallery.test");
        File picked = new File(Environment.getExternalStorageDirectory(), "DCIM/p1.jpg");
        jpeg(picked, 40, 30);
        // An orientation of 90 turns the 40 by 30 picture into the 30 by 40 one that the server
        // receives, which the width and height checks below confirm.
        Gallery.row = new Object[] {picked.getPath(), 90};
        Page.call(a, "takePhoto", "{\"type\":2,\"callback\":\"cb2\"}");
        // The app wraps the pick intent in a chooser, so the pick is read from EXTRA_INTENT and
        // the result is delivered for the chooser.
        Intent chooser = sa.getNextStartedActivityForResult().intent;
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        sa.receiveResult(chooser, RESULT_OK, new Intent().setData(Uri.parse("content://gallery.test/images/1")));
        BufferedImage photo = ImageIO.read(new ByteArrayInputStream(uploaded(waitAnswer("cb2"))));
        assertEquals(30, photo.getWidth());
        assertEquals(40, photo.getHeight());

        // the shot is cancelled
        Page.call(a, "takePhoto", "{\"callback\":\"cb3\"}");
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, RESULT_CANCELED, null);
        // A cancelled shot answers resultCode 1 with an empty PHOTO.
        assertEquals("{\"PHOTO\":\"\",\"resultCode\":1}", answer("cb3").toString());
    }

    @Test
    public void cameraUploadsTheShotFile() throws Exception {
        open();
        camera();
        // photo: camera, then crop, then upload
        Page.call(a, "takePhoto", "{\"type\":1,\"callback\":\"up1\"}");
        Intent cam = sa.getNextStartedActivityForResult().intent;
        // The uploaded bytes equal the shot byte for byte, so the app sends the file as the crop
        // step left it, without re-encoding.
        byte[] shot = shoot(cam);
        assertArrayEquals(shot, uploaded(waitAnswer("up1")));
        // video: recorded into the file the camera app is given, then uploaded
        Page.call(a, "takePhoto", "{\"type\":65537,\"callback\":\"up2\"}");
        cam = sa.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, cam.getAction());
        byte[] clip = "a short clip".getBytes();
        // Written where the video-capture intent's output URI points, through the same file()
        // mapping used for photos.
        Files.write(file(cam).toPath(), clip);
        // No crop step follows a video; the result alone starts the upload.
        sa.receiveResult(cam, RESULT_OK, null);
        assertArrayEquals(clip, uploaded(waitAnswer("up2")));
    }

    private static byte[] frame(String text) throws Exception {
        // One 640 by 480 NV21 frame: 307200 luminance bytes followed by half as many chroma bytes,
        // 460800 in all.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        // 255 makes every luminance byte white, the background the QR modules are drawn on.
        Arrays.fill(nv21, (byte) 255);
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        // Each dark module is written as 0 into the luminance plane only, shifted by 170 across
        // and 90 down, which centres the 300 by 300 code: (640-300)/2 = 170 and (480-300)/2 = 90.
        for (int y = 0; y < 300; y++) for (int x = 0; x < 300; x++) if (m.get(x, y)) nv21[(y + 90) * 640 + x + 170] = 0;
        return nv21;
    }

    @Test
    public void scanQRCodeAnswersTheScannedText() throws Exception {
        open();
        Page.call(a, "scanQRCode", "{\"callback\":\"qr1\"}");
        Intent scan = sa.getNextStartedActivityForResult().intent;
        // Robolectric does not launch started activities, so the scan intent MainActivity built is
        // used here to start ScannerActivity directly.
        ScannerActivity s = Robolectric.buildActivity(ScannerActivity.class, scan).setup().get();
        // The private camera field is read so the test can feed preview frames to its callback.
        Camera camera = ReflectionHelpers.getField(s, "mCamera");
        shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]); // no code in sight: still scanning
        assertFalse(s.isFinishing());
        shadowOf(camera).invokePreviewCallback(frame("MEAL-0042"));
        // A decoded frame finishes the scanner with RESULT_OK and the text in its result intent,
        // which is then handed back to MainActivity.
        assertTrue(s.isFinishing());
        assertEquals(RESULT_OK, shadowOf(s).getResultCode());
        sa.receiveResult(scan, RESULT_OK, shadowOf(s).getResultIntent());
        assertEquals("javascript:qr1('{\"resultCode\":0, \"result\":\"MEAL-0042\"}')", Page.lastUrl(a));

        Page.call(a, "scanQRCode", "{\"callback\":\"qr2\"}");
        scan = sa.getNextStartedActivityForResult().intent;
        s = Robolectric.buildActivity(ScannerActivity.class, scan).setup().get();
        // Back finishes the scanner with RESULT_CANCELED, which the page receives as resultCode 1
        // with an empty result.
        s.onBackPressed();
        assertEquals(RESULT_CANCELED, shadowOf(s).getResultCode());
        sa.receiveResult(scan, RESULT_CANCELED, null);
        assertEquals("javascript:qr2('{\"resultCode\":1, \"result\":\"\"}')", Page.lastUrl(a));

        Page.call(a, "scanQRCode", "{\"callback\":\"qr3\"}");
        // The scanner's camera-error result maps to resultCode 2.
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, ScannerActivity.RESULT_CAMERA_ERROR, null);
        assertEquals("javascript:qr3('{\"resultCode\":2, \"result\":\"\"}')", Page.lastUrl(a));
        // quotes in the text stay the text's: the page reads it's "A"
        Page.call(a, "scanQRCode", "{\"callback\":\"qr4\"}");
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, RESULT_OK, new Intent().putExtra("result", "it's \"A\""));
        // The URL carries it\'s \\"A\\": in the single-quoted JavaScript string \' becomes ' and
        // \\ becomes \, leaving "it's \"A\"" inside the JSON, which parses to it's "A".
        assertEquals("javascript:qr4('{\"resultCode\":0, \"result\":\"it\\'s \\\\\"A\\\\\"\"}')", Page.lastUrl(a));
    }

    @Test
    public void shakeRunsTheCallbackUntilStopped() {
        open();
        SensorManager sm = (SensorManager) a.getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is added to the shadow manager so the app finds one to register its
        // listener with.
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sm).addSensor(acc);
        Page.call(a, "startShake", "{\"callback\":\"shaken\"}");
        // A reading close to plain gravity on one axis fires no callback.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[] {1, 0, 9.8f}).build());
        assertEquals(Page.HOME, Page.lastUrl(a)); // held still: no shake
        // Each round resets the URL to about:blank first, so the assertion sees a fresh call; the
        // clock moves one second before the next shake.
        for (int i = 0; i < 2; i++) {
            a.mWebView.loadUrl("about:blank");
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[] {25, 3, 9.8f}).build());
            assertEquals("javascript:shaken()", Page.lastUrl(a));
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        }
        // After stopShake the same strong reading leaves about:blank in place, showing the
        // listener no longer calls the page.
        Page.call(a, "stopShake", "");
        a.mWebView.loadUrl("about:blank");
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[] {25, 3, 9.8f}).build());
        assertEquals("about:blank", Page.lastUrl(a));
    }

    /**
     * Registers pkg + ".Main" with a MAIN/LAUNCHER filter, so a lookup of the package's launcher
     * activity finds it.
     */
    private void install(String pkg) {
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(main, f);
    }

    /**
     * Returns null when no popup is in the activity's views, otherwise the text of its message.
     */
    private String popupMessage() {
        View p = a.findViewById(R.id.popup_root);
        return p == null ? null : ((TextView) p.findViewById(R.id.message)).getText().toString();
    }

    @Test
    public void launchAppsStartsInstalledAppsAndAnswersTheirResult() throws Exception {
        open();
        install("com.example.pay");
        Page.call(a, "launchApp", "{\"packageName\":\"com.example.pay\"}");
        // launchApp starts the app without waiting for a result.
        assertEquals("com.example.pay.Main", sa.getNextStartedActivity().getComponent().getClassName());
        Page.call(a, "launchApp", "{\"packageName\":\"com.example.none\"}");
        // For a package that is not installed, nothing is started and the notInstalled popup is
        // shown; OK closes it so the next popupMessage reads a new popup.
        assertNull(sa.getNextStartedActivity());
        assertEquals(a.getString(R.string.notInstalled), popupMessage());
        a.findViewById(R.id.confirm_ok).performClick();

        Page.call(a, "launchCustomAppWithUrl", "{\"packageName\":\"com.example.pay\",\"launchURL\":\"pay://card\","
                + "\"playStoreUrl\":\"market://details?id=com.example.pay\",\"notInstalledAppMsg\":\"\",\"callback\":\"lc1\"}");
        // Started for a result, and resolved to the package's launcher activity even though a
        // launchURL is given.
        ShadowActivity.IntentForResult started = sa.getNextStartedActivityForResult();
        assertEquals("com.example.pay.Main", started.intent.getComponent().getClassName());
        // The OTC and MEMBER_ID extras are copied into the answer and ID_TYPE, which the app sends
        // no value for, comes back as an empty string; resultCode is the raw Activity result,
        // RESULT_OK being -1.
        sa.receiveResult(started.intent, RESULT_OK, new Intent().putExtra("OTC", "8812").putExtra("MEMBER_ID", "m-7"));
        JSONObject r = answer("lc1");
        assertEquals(RESULT_OK, r.getInt("resultCode"));
        assertEquals("8812", r.getString("OTC"));
        assertEquals("m-7", r.getString("MEMBER_ID"));
        assertEquals("", r.getString("ID_TYPE"));
        // left with back: no data, empty fields
        Page.call(a, "launchCustomAppWithUrl", "{\"packageName\":\"com.example.pay\",\"launchURL\":\"pay://card\","
                + "\"playStoreUrl\":\"\",\"notInstalledAppMsg\":\"\",\"callback\":\"lc3\"}");
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, RESULT_CANCELED, null);
        assertEquals("", answer("lc3").getString("OTC"));

        Page.call(a, "launchCustomAppWithUrl", "{\"packageName\":\"com.example.none\",\"launchURL\":\"none://x\","
                + "\"playStoreUrl\":\"market://details?id=com.example.none\",\"notInstalledAppMsg\":\"Install it\",\"callback\":\"lc2\"}");
        // A missing package is answered at once with resultCode -2, then the page's own message is
        // shown, and OK opens the given playStoreUrl.
        assertEquals("{\"resultCode\":-2,\"result\":\"notInstalled\"}", answer("lc2").toString());
        assertEquals("Install it", popupMessage());
        a.findViewById(R.id.confirm_ok).performClick();
        assertEquals("market://details?id=com.example.none", sa.getNextStartedActivity().getDataString());
    }

    @Test
    public void permissionAnswersTheSystemsChoice() throws Exception {
        open();
        // asked and names line up by index: each bridge name is followed by the system permissions
        // it must request.
        String[][] asked = {{READ_PHONE_STATE}, {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION}, {CAMERA}, {WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE}};
        String[] names = {"readPhoneState", "location", "camera", "storage"};
        for (int i = 0; i < names.length; i++) {
            Page.call(a, "permission", "{\"permission\":\"" + names[i] + "\",\"callback\":\"p" + i + "\"}");
            Intent system = sa.getNextStartedActivityForResult().intent;
            // Robolectric shows requestPermissions as a started activity whose extras hold the
            // names the system is asked for.
            assertArrayEquals(asked[i], system.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
            int[] results = new int[asked[i].length];
            // Even rounds grant everything, odd rounds deny everything but the first; location at
            // round 1 thus gets one grant and one denial, and storage at round 3 the same.
            Arrays.fill(results, i % 2 == 0 ? PERMISSION_GRANTED : PERMISSION_DENIED);
            results[0] = PERMISSION_GRANTED; // one denial of two is enough
            sa.receiveResult(system, RESULT_OK, new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked[i])
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
            // The answer is 0 only when every permission was granted, so the rounds answer 0, 1,
            // 0, 1.
            assertEquals("javascript:p" + i + "('{\"resultCode\":" + (i % 2) + "}')", Page.lastUrl(a));
        }
        // A permission already held is answered with 0 straight away, without asking the system.
        shadowOf(a.getApplication()).grantPermissions(CAMERA);
        Page.call(a, "permission", "{\"permission\":\"camera\",\"callback\":\"p8\"}");
        assertEquals("javascript:p8('{\"resultCode\":0}')", Page.lastUrl(a));
        // An unknown permission name answers -100, the same code as an unknown bridge function.
        Page.call(a, "permission", "{\"permission\":\"contacts\",\"callback\":\"p9\"}");
        assertEquals("javascript:p9('{\"resultCode\":-100}')", Page.lastUrl(a));
    }

    @Test
    public void pushSettingsAndRegister() throws Exception {
        open();
        for (String type : new String[] {"0", "1"}) {
            // The pushType is saved under the PP preference and echoed back as the resultCode.
            Page.call(a, "pushSettings", "{\"pushType\":\"" + type + "\",\"callback\":\"ps\"}");
            assertEquals("javascript:ps('{\"resultCode\":" + type + "}')", Page.lastUrl(a));
            assertEquals(type, AppConfig.getInstance(a).getPreferString("PP"));
        }
        // Installing the Play services package lets pushRegister go ahead; removing it further
        // down brings up the services dialog instead.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(a.getPackageManager()).installPackage(gms);
        // The stub server's record of registrations, keyed by the authKey it handed out.
        Map<String, Map<String, String>> registrations = ReflectionHelpers.getField(StubServer.start(0), "registrations");
        // no push id yet: Firebase is asked (and fails here), the user registers with an empty one
        Page.call(a, "pushRegister", "{\"userID\":\"minsu.kim\",\"callback\":\"pr1\"}");
        JSONObject r = waitAnswer("pr1");
        assertEquals(0, r.getInt("resultCode"));
        // The answered authKey is the one AppConfig now holds and the key the server filed the
        // registration under.
        assertEquals(r.getString("authKey"), AppConfig.getInstance(a).getAuthKey());
        assertEquals("minsu.kim", registrations.get(r.getString("authKey")).get("userID"));
        assertEquals("", registrations.get(r.getString("authKey")).get("pushID"));
        // a stored push id is sent as it is
        AppConfig.getInstance(a).setGCMRegistrationID("push-77");
        Page.call(a, "pushRegister", "{\"userID\":\"jiwoo.lee\",\"callback\":\"pr2\"}");
        r = waitAnswer("pr2");
        assertEquals("jiwoo.lee", registrations.get(r.getString("authKey")).get("userID"));
        assertEquals("push-77", registrations.get(r.getString("authKey")).get("pushID"));
        // the portal unreachable: one retry without the push id, then the failure is answered
        AppConfig.getInstance(a).setPortalURL("http://127.0.0.1:9/");
        Page.call(a, "pushRegister", "{\"userID\":\"minsu.kim\",\"callback\":\"pr4\"}");
        // The failure is answered as resultCode 1.
        assertEquals(1, waitAnswer("pr4").getInt("resultCode"));
        // without Play services: its dialog and no registration
        shadowOf(a.getPackageManager()).removePackage("com.google.android.gms");
        Page.call(a, "pushRegister", "{\"userID\":\"minsu.kim\",\"callback\":\"pr3\"}");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The last URL is still pr4's answer, so pr3 is never answered while Play services are
        // missing.
        assertTrue(Page.lastUrl(a).startsWith("javascript:pr4("));
    }

    @Test
    public void pushSettingsAnswersOnlyItsOwnCallback() {
        open();
        // The scan waits for its result, so the pushSettings and second scan calls after it are
        // queued behind it.
        Page.call(a, "scanQRCode", "{\"callback\":\"qr1\"}");
        Page.call(a, "pushSettings", "{\"pushType\":\"1\",\"callback\":\"ps\"}"); // waits for the scan
        Page.call(a, "scanQRCode", "{\"callback\":\"qr2\"}");
        // Cancelling the first scan answers qr1, then the queue runs pushSettings, whose answer
        // becomes the last URL; its resultCode 1 is the echoed pushType, not the scan's cancel
        // code.
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, RESULT_CANCELED, null);
        assertEquals("javascript:ps('{\"resultCode\":1}')", Page.lastUrl(a));
        // The queue's next call, the second scan, has started its scanner by now, and its result
        // goes to qr2 alone.
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, RESULT_OK, new Intent().putExtra("result", "B-7"));
        assertEquals("javascript:qr2('{\"resultCode\":0, \"result\":\"B-7\"}')", Page.lastUrl(a));
    }

    @Test
    public void networkChangesAndTappedPushesReachThePage() {
        open();
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network makes the app trigger the page's offline event.
        shadowOf(cm).setActiveNetworkInfo(null);
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast is delivered on the main looper, so it must run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:$(window).trigger('offline');", Page.lastUrl(a));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:$(window).trigger('online');", Page.lastUrl(a));

        controller.newIntent(new Intent(a, MainActivity.class).putExtra("executeUrl", "/apps/notice/index.html"));
        // A relative executeUrl is joined to the portal base before being passed to
        // onNotification.
        assertEquals("javascript:onNotification('https://ticket-portal.example/apps/notice/index.html')", Page.lastUrl(a));
        controller.newIntent(new Intent(a, MainActivity.class).putExtra("executeUrl", "https://mobile-ticket.example/n/5"));
        // An absolute executeUrl is passed through unchanged.
        assertEquals("javascript:onNotification('https://mobile-ticket.example/n/5')", Page.lastUrl(a));
        controller.newIntent(new Intent(Intent.ACTION_MAIN).putExtra("executeUrl", "/apps/meal/index.html"));
        // An intent with action MAIN and no MainActivity component leaves the page's last call as
        // it was.
        assertEquals("javascript:onNotification('https://mobile-ticket.example/n/5')", Page.lastUrl(a));
    }

    @Test
    public void rootedDeviceShowsTheNoticeWhoseOkCloses() {
        // On a device the WebView that onCreate inflates allows CookieSyncManager.getInstance; Robolectric wants createInstance.
        CookieSyncManager.createInstance(RuntimeEnvironment.getApplication());
        ShadowBuild.setTags("release-keys,test-keys"); // a build signed with test keys
        // The first round finds the device rooted by its build tags, the second by an installed
        // package with the tags changed back.
        for (int i = 0; i < 2; i++) {
            open();
            // ShadowDialog keeps every dialog shown in the test, so the count grows by one each
            // round.
            assertEquals(i + 1, ShadowDialog.getShownDialogs().size());
            Dialog d = ShadowDialog.getLatestDialog();
            assertTrue(d instanceof ConfirmDialog && d.isShowing());
            assertEquals(a.getString(R.string.popup_text_rooting), ((TextView) d.findViewById(R.id.message)).getText().toString());
            // The notice offers no way on but OK, which finishes the activity.
            assertEquals(View.GONE, d.findViewById(R.id.confirm_cancel).getVisibility());
            a.onClick(d.findViewById(R.id.confirm_ok));
            assertTrue(a.isFinishing());
            ShadowBuild.setTags("release-keys"); // a root manager app installed
            shadowOf(a.getPackageManager()).addPackage("com.topjohnwu.magisk");
        }
    }
}
