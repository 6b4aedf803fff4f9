/*
 * Robolectric tests for MainActivity's bridge calls and WebView handling that need little device
 * setup. The Rec shadow replaces the WebView's shadow and records every URL passed to loadUrl, so
 * a test can check the order of several answers. The answer helper makes one call and returns the
 * WebView's last URL, and sql builds on it for the SQLite calls. The tests cover start-up with an
 * executeUrl, queued callbacks, data and preference calls, brightness, language, links the page
 * opens, an .apk download over a local HTTPS server, and the back key.
 */
package com.velravo.fsmobileticket;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.velravo.fsmobileticket.common.SharedPreferenceHelper;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.Rec.class)
public class MainActivityTest {

    /** Keeps every URL the WebView is given, so each answer of a run of calls can be read. */
    @Implements(WebView.class)
    public static class Rec extends ShadowWebView {
        /**
         * One list per WebView, starting empty with each new activity.
         */
        final List<String> urls = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url, Map<String, String> headers) {
            urls.add(url);
            super.loadUrl(url, headers);
        }
    }

    static List<String> urls(MainActivity a) {
        // Shadow.extract yields a Rec because the class's Config installs it as the shadow of
        // WebView.
        return ((Rec) Shadow.extract(a.mWebView)).urls;
    }

    /**
     * Suits calls that answer synchronously; the answer is the WebView's last URL right after the
     * call.
     */
    static String answer(MainActivity a, String function, String params) {
        Page.call(a, function, params);
        return Page.lastUrl(a);
    }

    @Test
    public void unknownFunctionAnswersMinus100() {
        MainActivity activity = Page.start(Page.HOME).get();
        assertEquals(Page.HOME, Page.lastUrl(activity));
        Page.call(activity, "noSuchFunction", "{\"callback\":\"cb\"}");
        // An unknown function is still answered on its callback, with -100.
        assertEquals("javascript:cb('{\"resultCode\":-100}')", Page.lastUrl(activity));
    }

    @Test
    public void opensHomeWithExecuteUrlAndSplashUntilPageFinished() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("hu", Page.HOME).putExtra("executeUrl", "/apps/meal/index.html?d=1");
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The executeUrl is URL-encoded into a query parameter named excuteUrl: "/" becomes %2F,
        // "?" %3F and "=" %3D.
        assertEquals(Page.HOME + "?excuteUrl=%2Fapps%2Fmeal%2Findex.html%3Fd%3D1", Page.lastUrl(a));
        View splash = a.findViewById(R.id.splash_layout);
        assertEquals(View.VISIBLE, splash.getVisibility());
        // The splash stays until the page finishes loading; the test calls onPageFinished directly
        // to stand for that.
        shadowOf(a.mWebView).getWebViewClient().onPageFinished(a.mWebView, Page.lastUrl(a));
        assertEquals(View.GONE, splash.getVisibility());
        assertEquals("2.27", ((TextView) a.findViewById(R.id.version)).getText().toString());
    }

    @Test
    public void bridgeDataCalls() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        MainActivity a = Page.start(Page.HOME).get();
        assertEquals("javascript:u('{\"id\":\"minsu.kim\"}')", answer(a, "userModel", "{\"callback\":\"u\"}"));
        assertEquals("javascript:m('[{\"appID\":\"meal\",\"url\":\"/apps/meal/index.html\"}]')",
                answer(a, "getMyApps", "{\"callback\":\"m\"}"));
        assertEquals("javascript:h('{\"homeURL\":\"" + Page.HOME + "\"}')", answer(a, "homeURL", "{\"callback\":\"h\"}"));
        String device = answer(a, "deviceInfo", "{\"callback\":\"d\"}");
        // Only the start and end of deviceInfo are checked, since the fields between them come
        // from the device.
        assertTrue(device, device.startsWith("javascript:d('{\"UserID\":") && device.contains("\"appVersion\":\"2.27\",\"OS\":\"Android\"}')"));
        assertEquals("javascript:v('{\"resultCode\":0, \"version\":\"2.27\"}')", answer(a, "versionInfo", "{\"callback\":\"v\"}"));
        assertEquals("javascript:n('{\"resultCode\":1}')", answer(a, "getNotificationState", "{\"callback\":\"n\"}"));
        assertEquals("javascript:l('{\"resultCode\":0, \"language\":\"en\"}')", answer(a, "getUserLanguage", "{\"callback\":\"l\"}"));
    }

    @Test
    public void callsWithCallbackQueueAndEachAnswerGoesToItsCallback() {
        MainActivity a = Page.start(Page.HOME).get();
        Page.call(a, "permission", "{\"permission\":\"camera\",\"callback\":\"first\"}");
        Page.call(a, "userModel", "{\"callback\":\"second\"}");
        // The first call waits for the permission result, so the second is not answered yet.
        assertEquals(Page.HOME, Page.lastUrl(a)); // the second waits for the first's answer
        // Delivering the permission result answers the first call and lets the queued userModel
        // call run; urls shows the two answers in order with nothing between them.
        a.onRequestPermissionsResult(0x5001, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of(Page.HOME, "javascript:first('{\"resultCode\":0}')",
                "javascript:second('{\"id\":\"minsu.kim\"}')"), urls(a));
    }

    @Test
    public void onAppClickedLoadsAppUrl() {
        MainActivity a = Page.start(Page.HOME).get();
        Page.call(a, "onAppClicked", "{\"url\":\"apps/notice/index.html\"}");
        // A relative app URL is joined to the server URL, and the splash is shown again while it
        // loads.
        assertEquals(AppConfig.getInstance(a).getServerURL() + "apps/notice/index.html", Page.lastUrl(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.splash_layout).getVisibility());
        Page.call(a, "onAppClicked", "{\"url\":\"https://mobile-ticket.example/apps/meal/index.html\"}");
        // An absolute URL is loaded as given.
        assertEquals("https://mobile-ticket.example/apps/meal/index.html", Page.lastUrl(a));
    }

    @Test
    public void requestSigninLogoutAndInitPermission() {
        MainActivity a = Page.start(Page.HOME).get();
        Page.call(a, "requestSignin", "{}");
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // requestSignin starts LoginActivity and finishes MainActivity.
        assertTrue(a.isFinishing());

        MainActivity b = Page.start(Page.HOME).get();
        Page.call(b, "logout", "{}");
        assertEquals(b.getString(R.string.popup_msg_exit), ((TextView) b.findViewById(R.id.message)).getText().toString());
        // logout only asks at first; the activity finishes once OK is pressed.
        assertFalse(b.isFinishing());
        b.findViewById(R.id.confirm_ok).performClick();
        assertTrue(b.isFinishing());

        MainActivity c = Page.start(Page.HOME).get();
        Page.call(c, "initPermission", "{}");
        Intent consent = shadowOf(c).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), consent.getComponent().getClassName());
        // The consent screen is started for a result with isNativeCalled set.
        assertTrue(consent.getBooleanExtra("isNativeCalled", false));
        SharedPreferenceHelper.setSharedPreferenceString(c, "language", "ko"); // chosen on the consent screen
        shadowOf(c).receiveResult(consent, Activity.RESULT_OK, null);
        // On its result the app pushes the stored language to the page through setWebLanguage.
        assertEquals("javascript:setWebLanguage('ko')", Page.lastUrl(c));
    }

    @Test
    public void networkBrowserOrientationSettingsAndLanguage() {
        MainActivity a = Page.start(Page.HOME).get();
        // network needs no callback; it triggers the page's online or offline event.
        assertEquals("javascript:$(window).trigger('online');", answer(a, "network", "{}"));
        Page.call(a, "callBrowser", "{\"url\":\"https://service.example/notice\"}");
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://service.example/notice", browser.getDataString());
        Page.call(a, "changeOrientation", "{\"orientation\":\"landscape\"}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        Page.call(a, "changeOrientation", "{\"orientation\":\"portrait\"}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        Page.call(a, "openAppSettings", "{}");
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.velravo.fsmobileticket", settings.getDataString());

        Page.call(a, "setUserLanguage", "{\"language\":\"ko\",\"callback\":\"s\"}");
        // setUserLanguage answers its callback first and then calls setWebLanguage, so the answer
        // is the second-to-last URL.
        assertEquals(List.of("javascript:s('{\"resultCode\":0, \"language\":\"ko\"}')", "javascript:setWebLanguage('ko')"),
                urls(a).subList(urls(a).size() - 2, urls(a).size()));
        assertEquals("ko", SharedPreferenceHelper.getSharedPreferenceString(a, "language", ""));
        Page.call(a, "setUserLanguage", "{\"language\":\"en\",\"callback\":\"s\"}");
        assertEquals("en", SharedPreferenceHelper.getSharedPreferenceString(a, "language", ""));
        Page.call(a, "setUserLanguage", "{\"callback\":\"s\"}");
        // A missing language is answered with an error and resultCode 1, still followed by one
        // more URL.
        assertEquals("javascript:s('{\"resultCode\":1, \"error\":\"no language\"}')", urls(a).get(urls(a).size() - 2));
    }

    @Test
    public void sharedPreferencesStoreAndReadBack() {
        MainActivity a = Page.start(Page.HOME).get();
        String cb = "\"sharedPreferenceCallBack\":\"sp\"";
        // Type 0 stores the value and answers resultCode 0 with the key and value.
        assertEquals("javascript:sp('{\"resultCode\":0, \"key\":\"CARD_NO\", \"value\":\"9410123400000001\"}')",
                answer(a, "sharedPreferences", "{\"type\":0,\"key\":\"CARD_NO\",\"value\":\"9410123400000001\"," + cb + "}"));
        Page.call(a, "sharedPreferences", "{\"type\":0,\"key\":\"BUSIPLNM_NEW\",\"value\":\"HQ Cafeteria\"," + cb + "}");
        assertEquals("9410123400000001", AppConfig.getInstance(a).getPreferString("CARD_NO"));
        // Type 1 reads the stored value back and answers resultCode 1.
        assertEquals("javascript:sp('{\"resultCode\":1, \"key\":\"BUSIPLNM_NEW\", \"value\":\"HQ Cafeteria\"}')",
                answer(a, "sharedPreferences", "{\"type\":1,\"key\":\"BUSIPLNM_NEW\"," + cb + "}"));
        // Without a key the call answers resultCode 2, with key and value as the text "null".
        assertEquals("javascript:sp('{\"resultCode\":2, \"key\":\"null\", \"value\":\"null\"}')",
                answer(a, "sharedPreferences", "{\"type\":0," + cb + "}"));
    }

    @Test
    public void deviceBrightness() {
        MainActivity a = Page.start(Page.HOME).get();
        Settings.System.putInt(a.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 102);
        // The system brightness 102 on the 0-255 scale is answered as a percentage: 102 / 255 =
        // 0.4, so 40.
        assertEquals("javascript:b('{\"resultCode\":0, \"brightness\":40}')", answer(a, "getDeviceBrightness", "{\"callback\":\"b\"}"));
        Page.call(a, "setDeviceBrightness", "{\"brightness\":\"30\",\"isDefault\":false}");
        // A percentage of 30 sets the window brightness to 0.3.
        assertEquals(0.3f, a.getWindow().getAttributes().screenBrightness, 0.001f);
        Page.call(a, "setDeviceBrightness", "{\"brightness\":\"150\",\"isDefault\":false}");
        // 150 is held to the maximum of 1.
        assertEquals(1f, a.getWindow().getAttributes().screenBrightness, 0.001f);
        Page.call(a, "setDeviceBrightness", "{\"isDefault\":true}");
        // isDefault sets -1, the window value for following the system brightness.
        assertEquals(-1f, a.getWindow().getAttributes().screenBrightness, 0.001f);
    }

    @Test
    public void linksThePageOpens() throws Exception {
        MainActivity a = Page.start(Page.HOME).get();
        WebViewClient client = shadowOf(a.mWebView).getWebViewClient();
        for (String url : new String[]{"tel:0212345678", "market://details?id=kvp.jjy.MispAndroid320"}) {
            // true means the app handled the link itself, here by starting a VIEW intent, and the
            // WebView does not load it.
            assertTrue(client.shouldOverrideUrlLoading(a.mWebView, url));
            Intent view = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(url, view.getDataString());
        }
        assertTrue(client.shouldOverrideUrlLoading(a.mWebView, "ispmobile://pay?id=1"));
        // While the package behind the ispmobile scheme is missing, a dialog offering the store is
        // shown and nothing is started.
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog()); // ISP app not installed: offer the store
        assertNull(shadowOf(a).getNextStartedActivity());
        PackageInfo isp = new PackageInfo();
        isp.packageName = "kvp.jjy.MispAndroid320";
        shadowOf(a.getPackageManager()).installPackage(isp);
        assertTrue(client.shouldOverrideUrlLoading(a.mWebView, "ispmobile://pay?id=1"));
        // Once the package is installed, the link starts a BROWSABLE intent.
        assertTrue(shadowOf(a).getNextStartedActivity().hasCategory(Intent.CATEGORY_BROWSABLE));
        assertTrue(client.shouldOverrideUrlLoading(a.mWebView, "intent://pay#Intent;scheme=kbpay;package=com.kbcard.pay;end"));
        assertEquals("market://search?q=pname:com.kbcard.pay", shadowOf(a).getNextStartedActivity().getDataString());

        // A link within the current page returns false, so the WebView handles it itself.
        assertFalse(client.shouldOverrideUrlLoading(a.mWebView, Page.HOME + "#/menu"));
        String own = "https://ticket-portal.example/notice/1";
        assertTrue(client.shouldOverrideUrlLoading(a.mWebView, own));
        assertEquals(own, Page.lastUrl(a));
        // A portal link is loaded in the WebView with a Referer header equal to the link itself.
        assertEquals(Map.of("Referer", own), shadowOf(a.mWebView).getLastAdditionalHttpHeaders());
        String other = "https://news.example/today"; // an outside site: the browser, not the WebView with its Bridge
        assertTrue(client.shouldOverrideUrlLoading(a.mWebView, other));
        // An outside site leaves the WebView's last URL unchanged and opens in the browser.
        assertEquals(own, Page.lastUrl(a));
        assertEquals(other, shadowOf(a).getNextStartedActivity().getDataString());

        // an .apk over https is saved in storage, over an earlier download, and handed to the installer; over http it is not fetched
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // The keystore file is read from target, so it must exist there before this test runs.
        ks.load(new FileInputStream("target/stub-server.p12"), "changeit".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // Every path answers with the same two bytes, which the last check reads as "PK".
        server.createContext("/", x -> { x.sendResponseHeaders(200, 2); x.getResponseBody().write(new byte[]{80, 75}); x.close(); });
        server.start();
        File apk = new File(Environment.getExternalStorageDirectory(), "v3mobile.apk");
        // Writes an older file first to show the download replaces it.
        Files.write(apk.toPath(), "old".getBytes());
        try {
            String v3 = "://localhost:" + server.getAddress().getPort() + "/v3.apk";
            assertTrue(client.shouldOverrideUrlLoading(a.mWebView, "http" + v3));
            assertEquals("http" + v3, shadowOf(a).getNextStartedActivity().getDataString()); // for the browser
            // Over https the method returns false while the download runs in the background;
            // waitFor polls until the installer intent has been started.
            assertFalse(client.shouldOverrideUrlLoading(a.mWebView, "https" + v3));
            Page.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
            Intent install = shadowOf(a).getNextStartedActivity();
            assertEquals("application/vnd.android.package-archive", install.getType());
            // The installer is given the file in external storage, whose content is now the
            // downloaded bytes.
            assertEquals(apk.getPath(), install.getData().getPath());
            assertEquals("PK", new String(Files.readAllBytes(apk.toPath())));
        } finally {
            // Stopped in finally so a failed check doesn't leave the server running.
            server.stop(0);
        }
    }

    @Test
    public void sqliteCalls() {
        MainActivity a = Page.start(Page.HOME).get();
        assertEquals(q("{\"resultCode\":0}"), sql(a, "SQLiteOpenDatabase", ""));
        assertEquals(q("{\"resultCode\":0}"), sql(a, "SQLiteExeStatement", "\"statement\":\"create table menu(name text, price integer)\""));
        assertEquals(q("{\"resultCode\":0}"), sql(a, "SQLiteExeStatements",
                "\"statements\":[\"insert into menu values('rice', 7000)\",\"insert into menu values('soup', 5000)\"]"));
        // Rows come back as JSON objects in the order the select sorts them: soup at 5000 before
        // rice at 7000.
        assertEquals(q("{\"resultCode\":0,\"rows\":[{\"name\":\"soup\",\"price\":5000},{\"name\":\"rice\",\"price\":7000}]}"),
                sql(a, "SQLiteExeSelect", "\"statement\":\"select * from menu order by price\""));
        assertEquals(q("{\"count\":2,\"resultCode\":0}"), sql(a, "SQLiteExeCount", "\"statement\":\"select count(*) from menu\""));
        assertEquals(q("{\"resultCode\":0}"), sql(a, "SQLiteDropDatabase", ""));
        // After the database is dropped, the same count fails with -1.
        assertEquals(q("{\"resultCode\":-1}"), sql(a, "SQLiteExeCount", "\"statement\":\"select count(*) from menu\""));
    }

    static String q(String json) {
        return "javascript:q('" + json + "')";
    }

    /**
     * Every SQLite call names callback q and the database meal.db; further fields are joined after
     * a comma only when given.
     */
    static String sql(MainActivity a, String function, String more) {
        return answer(a, function, "{\"callback\":\"q\",\"database\":\"meal.db\"" + (more.isEmpty() ? "" : "," + more) + "}");
    }

    @Test
    public void backKeyGoesBackAndLeavesTransitHomeOnSecondPress() {
        MainActivity a = Page.start(Page.HOME).get();
        ShadowWebView web = shadowOf(a.mWebView);
        web.pushEntryToHistory(Page.HOME);
        web.pushEntryToHistory("https://ticket-portal.example/apps/meal/index.html");
        a.onBackPressed();
        // With an earlier page in the history, back goes to it instead of leaving.
        assertEquals(Page.HOME, a.mWebView.getUrl());
        // On this transit page back does not go back through the history: the first press only
        // shows the exit toast, the second finishes.
        web.pushEntryToHistory("https://fsmobile.company.example/TASystem/MealTicketSub/mobile/transit/index#/App/OHMI1428R");
        a.onBackPressed();
        assertFalse(a.isFinishing());
        assertEquals(a.getString(R.string.toast_text_app_exit), ShadowToast.getTextOfLatestToast());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
