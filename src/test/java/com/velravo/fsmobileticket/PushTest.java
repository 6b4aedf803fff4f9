/*
 * Checks that push messages become notifications. Firebase data messages are passed straight to
 * FireBaseMessagingService. GCM messages are broadcast as the system sends them, and the service
 * the receiver starts is then run. Each case waits for notification id 100 to appear or be
 * replaced, checks that its channel exists, and reads the title, text and picture. It also reads
 * the executeUrl extra from the notification's content intent. Image URLs point at files uploaded
 * to the test server. Message type 4 also sends a badge broadcast. Type 2 carries only a message
 * ID and needs an auth key registered first.
 */
package com.velravo.fsmobileticket;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.google.firebase.messaging.RemoteMessage;
import com.velravo.fsmobileticket.service.GcmIntentService;
import com.velravo.fsmobileticket.service.fcm.FireBaseMessagingService;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * These are instance fields, so each test gets its own application and shadow notification
     * manager.
     */
    final Application APP = RuntimeEnvironment.getApplication();
    final NotificationManager nm = APP.getSystemService(NotificationManager.class);
    final ShadowNotificationManager NM = shadowOf(nm);

    static String post(String path, String type, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(StubServer.start(0).httpUrl() + path).openConnection();
        // Turning output on makes HttpURLConnection send a POST. A non-2xx reply makes
        // getInputStream throw, which fails the test.
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", type);
        c.getOutputStream().write(body);
        return new String(c.getInputStream().readAllBytes());
    }

    /** A 1x1 PNG uploaded to the stand-in server; its URL. */
    static String png() throws Exception {
        byte[] png = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==", 0);
        byte[] head = "--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"p.png\"\r\nContent-Type: image/png\r\n\r\n".getBytes();
        // The 9 extra bytes hold the closing "\r\n--b--\r\n": 2 for the line break, 5 for "--b--"
        // and 2 more for the final line break.
        byte[] body = new byte[head.length + png.length + 9];
        System.arraycopy(head, 0, body, 0, head.length);
        System.arraycopy(png, 0, body, head.length, png.length);
        System.arraycopy("\r\n--b--\r\n".getBytes(), 0, body, head.length + png.length, 9);
        // The reply is split on semicolons and its third field is the file URL. A reply with fewer
        // than three fields throws ArrayIndexOutOfBoundsException.
        return post("metro/fileUpload", "multipart/form-data; boundary=b", body).split(";")[2];
    }

    Notification waitNotification(int id) {
        Page.waitFor(() -> NM.getNotification(id) != null);
        Notification n = NM.getNotification(id);
        // Checks that the notification's channel was registered, not just that the notification
        // was posted.
        assertNotNull("channel exists", nm.getNotificationChannel(n.getChannelId()));
        return n;
    }

    static String text(Notification n, String key) {
        // A missing extra yields the string "null", not null.
        return String.valueOf(n.extras.getCharSequence(key));
    }

    static String url(Notification n) {
        // executeUrl is read from the intent saved in the content PendingIntent. A message without
        // one gives "", as checked below.
        return shadowOf(n.contentIntent).getSavedIntent().getStringExtra("executeUrl");
    }

    @Test
    public void firebaseDataMessagePostsNotificationWithPicture() throws Exception {
        FireBaseMessagingService fcm = Robolectric.buildService(FireBaseMessagingService.class).create().get();
        fcm.onMessageReceived(new RemoteMessage.Builder("to").addData("title", "Lunch").addData("body", "Soup today")
                .addData("executeUrl", "/apps/meal/index.html").addData("imageUrl", png()).build());
        Notification n = waitNotification(100);
        assertEquals("Lunch", text(n, Notification.EXTRA_TITLE));
        assertEquals("Soup today", text(n, Notification.EXTRA_TEXT));
        assertEquals("/apps/meal/index.html", url(n));
        assertNotNull(n.extras.get(Notification.EXTRA_PICTURE));
    }

    @Test
    public void firebaseMessageRules() {
        FireBaseMessagingService fcm = Robolectric.buildService(FireBaseMessagingService.class).create().get();
        // A message whose type is not recognized must not produce a broadcast.
        fcm.onMessageReceived(new RemoteMessage.Builder("to").addData("type", "x").addData("title", "Bad").build());
        assertTrue(shadowOf(APP).getBroadcastIntents().isEmpty());
        fcm.onMessageReceived(new RemoteMessage.Builder("to").addData("type", "1").addData("title", "Plain").build());
        Notification n = waitNotification(100);
        assertEquals("Plain", text(n, Notification.EXTRA_TITLE));
        assertEquals("", url(n));
        assertNull(n.extras.get(Notification.EXTRA_PICTURE));
        // This message has no type, and its image URL names a file that is not on the server. The
        // wait only needs notification 100 to be replaced with the new title, so a failed image
        // fetch still posts it.
        fcm.onMessageReceived(new RemoteMessage.Builder("to").addData("title", "No picture")
                .addData("imageUrl", StubServer.start(0).httpUrl() + "metro/files/none.png").build());
        Page.waitFor(() -> text(NM.getNotification(100), Notification.EXTRA_TITLE).equals("No picture"));
    }

    /** A GCM message broadcast as the system delivers it; runs the service that the app's receiver starts. */
    void gcm(String... extras) {
        Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(APP.getPackageName())
                .putExtra("from", "YOUR_GCM_SENDER_ID");
        // Extras come as key and value pairs. An odd count throws ArrayIndexOutOfBoundsException.
        for (int k = 0; k < extras.length; k += 2) i.putExtra(extras[k], extras[k + 1]);
        APP.sendBroadcast(i);
        // Idling delivers the broadcast to the app's receiver, which starts the service checked
        // next.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(APP).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // Runs the service's start command on the captured intent. The notification then appears
        // asynchronously, so callers wait for it.
        Robolectric.buildService(GcmIntentService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void gcmTypesPostNotifications() throws Exception {
        gcm("type", "1", "title", "Menu", "body", "Noodles", "executeUrl", "/apps/meal/menu.html");
        Notification n = waitNotification(100);
        assertEquals("Menu", text(n, Notification.EXTRA_TITLE));
        assertEquals("Noodles", text(n, Notification.EXTRA_TEXT));
        assertEquals("/apps/meal/menu.html", url(n));
        gcm("type", "1", "title", "No picture", "imageUrl", StubServer.start(0).httpUrl() + "metro/files/none.png");
        Page.waitFor(() -> text(NM.getNotification(100), Notification.EXTRA_TITLE).equals("No picture"));

        gcm("type", "4", "title", "Recharge", "body", "Done", "badge", "3");
        Page.waitFor(() -> text(NM.getNotification(100), Notification.EXTRA_TITLE).equals("Recharge"));
        // Finds the first broadcast with the badge action. If there is none, get() throws
        // NoSuchElementException.
        Intent badge = shadowOf(APP).getBroadcastIntents().stream()
                .filter(b -> "android.intent.action.BADGE_COUNT_UPDATE".equals(b.getAction())).findFirst().get();
        assertEquals(3, badge.getIntExtra("badge_count", 0));
        assertEquals(LoginActivity.class.getName(), badge.getStringExtra("badge_count_class_name"));

        String reply = post("portal/mobile/register", "application/x-www-form-urlencoded", "os=android".getBytes());
        // The auth key from registration lets the service fetch message 1002. The expected title
        // and URL are not in the broadcast, so they come from that fetch.
        AppConfig.getInstance(APP).setAuthKey(new JSONObject(reply).getString("authKey"));
        gcm("type", "2", "messageID", "1002");
        Page.waitFor(() -> text(NM.getNotification(100), Notification.EXTRA_TITLE).equals("Card recharge done"));
        assertEquals("/apps/notice/index.html", url(NM.getNotification(100)));
    }
}
