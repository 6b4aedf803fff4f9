package com.velravo.fsmobileticket;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void startShowsB2CScreenAndConsentOnFirstRun() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.velravo.fsmobileticket");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        assertNotNull(activity.findViewById(R.id.root_layout));
        View ok = activity.findViewById(R.id.btn_ok);
        assertNotNull("consent screen shown", ok);
        assertTrue(ok.isShown());
    }
}
