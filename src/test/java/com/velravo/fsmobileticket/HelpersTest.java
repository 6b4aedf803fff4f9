/*
 * Tests shared helpers under Robolectric. CustomAnimator's fan-out and reverse animations are
 * driven by advancing the main looper clock, and MeerueUtils is checked for version comparison and
 * the network check. HTTPConnectionHelper's callbacks are tested against StubServer and against a
 * socket that stops in the middle of a body, and MemoryUtils for its sampling and formatting. Each
 * test builds its own objects. The HTTPS check puts the process-wide default hostname verifier and
 * socket factory back when it is done.
 */
package com.velravo.fsmobileticket;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import com.velravo.fsmobileticket.common.CustomAnimator;
import com.velravo.fsmobileticket.common.HTTPConnectionHelper;
import com.velravo.fsmobileticket.common.KaonHttpResult;
import com.velravo.fsmobileticket.common.MemoryUtils;
import com.velravo.fsmobileticket.common.MeerueUtils;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    /**
     * Detached views are enough, since the animator only moves their position, alpha and rotation.
     */
    static View at(float x, float y) {
        View v = new View(RuntimeEnvironment.getApplication());
        v.setX(x);
        v.setY(y);
        return v;
    }

    @Test
    public void animatorFansButtonsOutAndBack() {
        // A one-element array lets the anonymous listener count reverse completions.
        int[] reversed = {0};
        View trigger = at(100, 500), panel = at(0, 0), up = at(100, 200), right = at(300, 500);
        CustomAnimator anim = new CustomAnimator(new CustomAnimator.onCustomAnimateStateListner() {
            public void onFinishedReverseAnimation() { reversed[0]++; }
            public void onFinishedStartAnimation() { }
        }, trigger, panel, 300, up, right);
        // Construction moves each button onto the trigger at (100, 500) and hides it; the
        // positions the views had beforehand, (100, 200) and (300, 500), become their fan-out
        // targets.
        assertEquals(100f, up.getX(), 0);
        assertEquals(500f, up.getY(), 0);
        assertEquals(0f, right.getAlpha(), 0);

        anim.startAnimation();
        // Advancing the clock by 1 s, more than the 300 ms duration, lets every animation reach
        // its end value.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(200f, up.getY(), 0.5);
        assertEquals(300f, right.getX(), 0.5);
        assertEquals(1f, right.getAlpha(), 0);
        assertEquals(1f, panel.getAlpha(), 0);
        assertEquals(0f, trigger.getRotation(), 0);

        anim.reverseAnimation();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(500f, up.getY(), 0.5);
        assertEquals(100f, right.getX(), 0.5);
        assertEquals(0f, up.getAlpha(), 0);
        assertEquals(0f, panel.getAlpha(), 0);
        // The trigger turns back to -45 degrees on reverse and to 0 on start.
        assertEquals(-45f, trigger.getRotation(), 0);
        assertEquals(1, reversed[0]);

        anim.startAnimation();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        anim.reverseAnimation();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A second start and reverse cycle fires the listener again, so the count is 2.
        assertEquals(2, reversed[0]);
    }

    @Test
    public void compareStringVersionOrdersByNumbers() {
        // Versions are compared part by part as numbers. "2.27" beats "2.3" because 27 > 3, and a
        // missing part counts as 0, so "2.27.0" equals "2.27". The letters and space around the
        // numbers in the last assertion do not stop 9 being compared with 10.
        assertEquals(0, MeerueUtils.compareStringVersion("2.27", "2.27"));
        assertEquals(1, MeerueUtils.compareStringVersion("2.30", "2.27"));
        assertEquals(-1, MeerueUtils.compareStringVersion("2.27", "2.30"));
        assertEquals(1, MeerueUtils.compareStringVersion("2.27", "2.3"));
        assertEquals(1, MeerueUtils.compareStringVersion("2.27.1", "2.27"));
        assertEquals(0, MeerueUtils.compareStringVersion("2.27.0", "2.27"));
        assertEquals(-1, MeerueUtils.compareStringVersion("v2.9", "2.10 beta"));
    }

    @Test
    public void networkOffOnWifiOnlyDevice() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With the mobile network info removed, isNetworkActive is expected to report no network.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        assertFalse(MeerueUtils.isNetworkActive(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void httpHelperAnswers() throws Exception {
        // Holds whichever callback fires first, so the test can wait on it.
        KaonHttpResult[] got = {null};
        HTTPConnectionHelper.HttpProcessor p = new HTTPConnectionHelper.HttpProcessor() {
            public void handleResponse(KaonHttpResult r) { got[0] = r; }
            public void handleError(KaonHttpResult r) { got[0] = r; }
        };
        new HTTPConnectionHelper(new AppWidgetProvider(), StubServer.start(0).httpUrl() + "home/VELRAVO-HQ/index.html", p).execute(0);
        Page.waitFor(() -> got[0] != null);
        assertEquals(HTTPConnectionHelper.Result_Success, got[0].resultCode);

        // Port 0 picks a free port. The thread answers one request with a chunk header announcing
        // 0x40 = 64 bytes but sends only 14, then closes the socket, so the body ends early.
        ServerSocket drop = new ServerSocket(0);
        new Thread(() -> {
            try (Socket s = drop.accept()) {
                s.getInputStream().read(new byte[4096]);
                s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n40\r\n{\"resultCode\":".getBytes());
            } catch (IOException e) { }
        }).start();
        got[0] = null;
        new HTTPConnectionHelper(RuntimeEnvironment.getApplication(), "http://127.0.0.1:" + drop.getLocalPort() + "/", p).execute(0);
        Page.waitFor(() -> got[0] != null);
        drop.close();
        // A body cut short is expected to come back as Result_UnknownError.
        assertEquals(HTTPConnectionHelper.Result_UnknownError, got[0].resultCode);

        // trustAllHosts changes process-wide defaults, so they are saved here and restored in
        // finally.
        HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
        SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
        // A real TLS connection to StubServer's HTTPS port supplies the SSLSession that verify
        // needs.
        try (SSLSocket s = (SSLSocket) SSLSocketFactory.getDefault().createSocket("localhost", StubServer.start(0).httpsPort())) {
            HTTPConnectionHelper.trustAllHosts();
            // After trustAllHosts, the default verifier still rejects a host name that does not
            // match the session.
            assertFalse(HttpsURLConnection.getDefaultHostnameVerifier().verify("ticket-api.example", s.getSession()));
        } finally {
            HttpsURLConnection.setDefaultHostnameVerifier(verifier);
            HttpsURLConnection.setDefaultSSLSocketFactory(factory);
        }
    }

    @Test
    public void memoryUtilsReportsUse() {
        // The second call gives getDiffentMemory a previous sample to compare against; max memory
        // does not change, so its difference is 0.
        MemoryUtils.usageMemory();
        MemoryUtils.usageMemory();
        MemoryUtils cur = MemoryUtils.getCurrentMemory();
        assertEquals(Runtime.getRuntime().maxMemory(), cur.maxm);
        // max is maxm shifted right by 20 bits, that is, whole mebibytes.
        assertEquals(Runtime.getRuntime().maxMemory() >> 20, cur.max);
        assertEquals(cur.total - cur.free, cur.alloc);
        assertEquals(0, MemoryUtils.getDiffentMemory().maxm);
        // 8 MiB max, 4 MiB total and 1 MiB free give alloc = 4 - 1 = 3 MiB. Max prints as a whole
        // number and the rest with one decimal.
        cur.setMem(8L << 20, 4L << 20, 1L << 20);
        assertEquals("max:8M, total:4.0M, free:1.0M, alloc:3.0M", cur.toString());
        cur.setUseMega(false);
        // Kilobytes: 4 MiB shows as 4096.0K.
        assertEquals("max:8M, total:4096.0K, free:1024.0K, alloc:3072.0K", cur.toString());
    }
}
