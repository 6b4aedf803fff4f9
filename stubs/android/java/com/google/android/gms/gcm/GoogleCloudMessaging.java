/*
 * Stand-in for the GoogleCloudMessaging class of the GCM client library (play-services-gcm),
 * which the package registry does not serve. Written from what this app calls, so the app
 * compiles and GcmIntentService can tell message types apart.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

public class GoogleCloudMessaging {

    /** The message could not be sent upstream. */
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    /** The server deleted pending messages that could not be delivered. */
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    /** A plain downstream message. */
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    /** Extra of the delivering intent that names the message type. */
    private static final String EXTRA_MESSAGE_TYPE = "message_type";

    private static GoogleCloudMessaging sInstance;

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleCloudMessaging();
        }
        return sInstance;
    }

    /**
     * @return the "message_type" extra of the delivering intent, {@link #MESSAGE_TYPE_MESSAGE}
     * when it carries none, or null for a null intent
     */
    public String getMessageType(Intent intent) {
        if (intent == null) {
            return null;
        }
        String type = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
