package com.velravo.fsmobileticket;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void unknownFunctionAnswersMinus100() {
        MainActivity activity = Page.start(Page.HOME).get();
        assertEquals(Page.HOME, Page.lastUrl(activity));
        Page.call(activity, "noSuchFunction", "{\"callback\":\"cb\"}");
        assertEquals("javascript:cb('{\"resultCode\":-100}')", Page.lastUrl(activity));
    }
}
