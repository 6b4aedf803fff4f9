package com.velravo.fsmobileticket.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

/**
 * Receives a GCM message and hands it to GcmIntentService, holding a wake lock until the service
 * calls completeWakefulIntent.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		startWakefulService(context, intent.setClass(context, GcmIntentService.class));
		setResultCode(Activity.RESULT_OK);
	}
}
