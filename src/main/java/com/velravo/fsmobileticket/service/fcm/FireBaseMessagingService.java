/*
 * Receives Firebase Cloud Messaging messages and forwards each non-empty data payload as a
 * broadcast with the action "com.velravo.fsmobileticket.KaonPushMessage". The payload becomes one
 * JSON string in the "pushData" extra, and its numeric "type" goes in "pushType". These are the
 * two extras that PushReceiver.onReceive reads to build a notification.
 */
package com.velravo.fsmobileticket.service.fcm;

import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;

public class FireBaseMessagingService extends FirebaseMessagingService {

	public static final String CHANNEL_ONE_ID = "com.velravo.fsmobileticket";
	public static final String CHANNEL_ONE_NAME = "members";
	private static final String TAG = "##FireBaseMessagingServic";

	private void handleNow() {
		Log.d(TAG, "Short lived task is done.");
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Log.d(TAG, "From: " + remoteMessage.getFrom());
		Log.d(TAG, "remoteMessage: " + remoteMessage.getData());

		// Check if message contains a data payload.
		if (remoteMessage.getData().size() > 0) {
			Log.d(TAG, "Message data payload: " + remoteMessage.getData());
			// Only the data payload is forwarded; a notification payload is logged and nothing
			// more.
			handleKempMessage(remoteMessage.getData());
		}

		// Check if message contains a notification payload.
		if (remoteMessage.getNotification() != null) {
			Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
		}
	}

	public void handleKempMessage(Map data) {
		Intent intent;

		// From Android 8, setting the package makes the broadcast explicit, so it can reach this
		// app's manifest-declared receiver. Older versions send it implicitly by action alone.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// explicit broadcast to this package
			intent = new Intent();
			intent.setPackage(getPackageName());
			intent.setAction("com.velravo.fsmobileticket.KaonPushMessage");
		} else
			intent = new Intent("com.velravo.fsmobileticket.KaonPushMessage");
		try {
			JSONObject jsonObject = new JSONObject(data);

			int pushType = 0;
			// A missing "type" leaves 0, and "type":"3" gives 3. A non-numeric value throws
			// NumberFormatException, which the catch below swallows, so no broadcast is sent.
			if(jsonObject.has("type")) pushType = Integer.parseInt(jsonObject.getString("type"));

			// pushData is the whole payload, "type" included, not just the remaining keys.
			String pushData = jsonObject.toString();

			Log.d(TAG, "handleKempMessage: data : " + pushData);

			intent.putExtra("pushType", String.valueOf(pushType));
			intent.putExtra("pushData", pushData);
			sendBroadcast(intent);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void sendNotification(String messageBody) {

	}
}
