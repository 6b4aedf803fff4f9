/*
 * Runs the home-screen widget under Robolectric against StubServer. Each step writes login values
 * to AppConfig as the home page would, then creates the widget or clicks its refresh icon, then
 * waits for the balances, place and login QR code that the widget fetches for that card. The views
 * are read from the shadow AppWidgetManager's rendering of the widget's RemoteViews, and qr
 * decodes the widget's image back to text with ZXing. The single test is one sequence: every step
 * builds on the preferences and widget left by the step before it.
 */
package com.velravo.fsmobileticket;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AppWidgetProviderTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow inflates the widget's RemoteViews into real views, so text, visibility and clicks
     * can be checked.
     */
    final ShadowAppWidgetManager wm = shadowOf(AppWidgetManager.getInstance(app));

    /**
     * The widget's view is fetched anew on every call, so updates made after a refresh are
     * visible.
     */
    View view(int widget, int id) {
        return wm.getViewFor(widget).findViewById(id);
    }

    String text(int widget, int id) {
        return ((TextView) view(widget, id)).getText().toString();
    }

    /** What the home page stores through the sharedPreferences bridge call. */
    void store(String autoLogin, String id, String card, String place) {
        AppConfig c = AppConfig.getInstance(app);
        c.setPreferString("autoLogin", autoLogin);
        c.setPreferString("autoId", id);
        c.setPreferString("CARD_NO", card);
        c.setPreferString("BUSIPLNM_NEW", place);
    }

    /**
     * Copies the ImageView's bitmap into an ARGB array, which RGBLuminanceSource reads row by row;
     * decode throws if no QR code is found.
     */
    String qr(int widget) throws Exception {
        Bitmap b = ((BitmapDrawable) ((ImageView) view(widget, R.id.img_login)).getDrawable()).getBitmap();
        int w = b.getWidth(), h = b.getHeight();
        int[] px = new int[w * h];
        b.getPixels(px, 0, w, 0, 0, w, h);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px)))).getText();
    }

    @Test
    public void showsCardStoreAndBalancesRefreshesAndRuns() throws Exception {
        StubServer.start(0);
        store("true", "minsu.kim", "9410123400000001", "HQ Cafeteria");
        int id = wm.createWidget(AppWidgetProvider.class, R.layout.widget); // the first widget placed: ENABLED, then UPDATE with its id
        // The balances arrive asynchronously, so the test waits for the first value before
        // asserting the rest; amounts are shown with grouping commas.
        Page.waitFor(() -> text(id, R.id.text_a1_mount).equals("125,000"));
        assertEquals("8,500", text(id, R.id.text_rf_mount));
        assertEquals("HQ Cafeteria", text(id, R.id.text_place));
        // A stored login hides the login button.
        assertEquals(View.GONE, view(id, R.id.btn_login).getVisibility());
        // The QR text is "M01-" followed by the stored CARD_NO.
        assertEquals("M01-9410123400000001", qr(id));

        // A different user is stored, so the refresh must reload everything from preferences
        // rather than keep the first user's values.
        store("true", "jiwoo.lee", "9410123400000002", "Plant Cafeteria");
        view(id, R.id.img_refresh).performClick();
        Page.waitFor(() -> text(id, R.id.text_rf_mount).equals("32,000"));
        // A zero balance is shown as "0", not blank.
        assertEquals("0", text(id, R.id.text_a1_mount));
        assertEquals("Plant Cafeteria", text(id, R.id.text_place));
        assertEquals("M01-9410123400000002", qr(id));

        // The run icon opens LoginActivity.
        view(id, R.id.img_app_run).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Empty values give the logged-out layout: login button shown, QR image hidden, balance
        // text blank.
        store("", "", "", "");
        view(id, R.id.img_refresh).performClick();
        Page.waitFor(() -> view(id, R.id.btn_login).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(id, R.id.img_login).getVisibility());
        assertEquals("", text(id, R.id.text_a1_mount));
        // The login button also opens LoginActivity.
        view(id, R.id.btn_login).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
