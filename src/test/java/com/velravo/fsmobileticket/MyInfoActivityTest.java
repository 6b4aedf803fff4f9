/*
 * Drives the profile screen end to end under Robolectric. MainActivity is started through Page,
 * and the page's "myInfo" bridge call makes it start MyInfoActivity for a result. The test
 * rebuilds that activity from the captured intent. The change helper fills the password panel,
 * presses OK and waits for the dialog message. The main and opened fields, set by start, let the
 * sign-out result be handed back to the same MainActivity.
 */
package com.velravo.fsmobileticket;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MyInfoActivityTest {

    /**
     * Starts the server once before the first test, not once per test.
     */
    @BeforeClass
    public static void server() {
        StubServer.start(0);
    }

    MainActivity main;
    Intent opened;

    /** The page's "myInfo" call; builds the MyInfoActivity that MainActivity started from it. */
    MyInfoActivity start(String uid) {
        main = Page.start(Page.HOME).get();
        // The uid is spliced into the JSON unescaped, so it must not contain a quote. The un, gn
        // and mail values come back in the name, group and email views.
        Page.call(main, "myInfo", "{\"un\":\"Jiwoo Lee\",\"gn\":\"Velravo Plant Cafeteria\","
                + "\"mail\":\"jiwoo.lee@velravo.example\",\"uid\":\"" + uid + "\"}");
        // Takes the intent MainActivity started for a result. If the call started nothing, this
        // throws a NullPointerException.
        opened = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(MyInfoActivity.class, opened).setup().get();
    }

    static void click(MyInfoActivity a, String text) {
        ArrayList<View> found = new ArrayList<>();
        // The match ignores case and accepts text that contains the search string. The first view
        // found in tree order is clicked, and an empty result throws IndexOutOfBoundsException.
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /** Opens the panel, types the three fields, presses OK and answers the message shown. */
    static String change(MyInfoActivity a, String cur, String nw, String re) {
        click(a, "Change password");
        ((EditText) a.findViewById(R.id.curPass)).setText(cur);
        ((EditText) a.findViewById(R.id.newPass)).setText(nw);
        ((EditText) a.findViewById(R.id.rePass)).setText(re);
        // Clears the last dialog so that the wait below sees only the dialog raised by this OK.
        ShadowDialog.reset();
        click(a, "OK");
        // The answer arrives off the main thread, so the main looper is idled until a dialog
        // appears.
        Page.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString();
    }

    @Test
    public void showsProfileChangesPasswordAndSignsOut() {
        MyInfoActivity a = start("jiwoo.lee");
        assertEquals("Jiwoo Lee", ((TextView) a.findViewById(R.id.name)).getText().toString());
        assertEquals("Velravo Plant Cafeteria", ((TextView) a.findViewById(R.id.group)).getText().toString());
        assertEquals("jiwoo.lee@velravo.example", ((TextView) a.findViewById(R.id.email)).getText().toString());

        assertEquals("Please fill in all fields.", change(a, "lunch5678", "", "pw-2"));
        assertEquals("Your password has been changed.", change(a, "lunch5678", "pw-2", "pw-2"));
        // Only a successful change hides the panel. The refused cases below leave it visible.
        assertEquals(View.GONE, a.findViewById(R.id.changePassLayout).getVisibility());

        click(a, "Sign out");
        assertTrue(a.isFinishing());
        // The two activities were built separately, so the sign-out result code is passed back to
        // MainActivity by hand.
        shadowOf(main).receiveResult(opened, shadowOf(a).getResultCode(), null);
        assertEquals("Do you want to exit the app?", ((TextView) main.findViewById(R.id.message)).getText().toString());
        main.findViewById(R.id.confirm_ok).performClick();
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedChanges() {
        MyInfoActivity a = start("minsu.kim");
        assertEquals("The new passwords do not match.", change(a, "meal1234", "pw-4", "pw-5"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.changePassLayout).getVisibility());
        assertEquals("The current password is incorrect.", change(a, "wrong", "pw-4", "pw-4"));
        // This call rebuilds main and opened for an unknown user, while a still refers to the
        // earlier screen. The expected message ends with a newline.
        assertEquals("A server error occurred.\n", change(start("nobody"), "x", "pw-4", "pw-4"));
        AppConfig config = AppConfig.getInstance(a);
        // Nothing listens on port 1 of the loopback address, so the connection is refused.
        config.setServerURL("http://127.0.0.1:1/");
        try {
            assertTrue(change(a, "meal1234", "pw-4", "pw-4").contains("refused"));
        } finally {
            // Restored in finally, so the changed URL does not outlast this check even if the
            // assertion fails.
            config.setServerURL("https://ticket-portal.example/");
        }
        click(a, "Cancel");
        assertEquals(View.GONE, a.findViewById(R.id.changePassLayout).getVisibility());
    }
}
