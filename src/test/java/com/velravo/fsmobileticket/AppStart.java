package com.velravo.fsmobileticket;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/**
 * The README's start command, not a test (surefire leaves it out of the test run): the app
 * launched under Robolectric as Android launches it from the home screen, beside the stand-in
 * server, printing what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void launch() {
        StubServer.start(0);
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        show("LoginActivity with its consent screen", login.getWindow().getDecorView());

        // The user allows what the consent screen asks and taps OK: the B2C sign-in starts.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        login.findViewById(R.id.btn_ok).performClick();
        Page.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null || ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null) {
            show("Dialog", dialog.getWindow().getDecorView());
            return;
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        show("MainActivity", main.getWindow().getDecorView());
        System.out.println("  web page: " + Page.lastUrl(main));
    }

    private static void show(String screen, View root) {
        System.out.println("== " + screen);
        print(root);
    }

    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
