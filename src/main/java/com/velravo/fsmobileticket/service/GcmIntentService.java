/*
 * Turns GCM push messages into system notifications. A wakeful broadcast hands each intent to
 * onHandleIntent, which passes on only regular messages from one configured sender. handlePushData
 * then either builds the notification from the intent extras (types 1 and 4, where 4 also carries
 * a launcher badge count) or, for type 2, posts the message id to the server so that
 * mKempMessageProcessor can build it from the JSON reply. velraVoNoti picks the activity to open
 * and the notification id by platform level, and may download an image before posting.
 */
package com.velravo.fsmobileticket.service;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.legacy.content.WakefulBroadcastReceiver;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.BitmapRequestListener;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.velravo.fsmobileticket.AppConfig;
import com.velravo.fsmobileticket.LoginActivity;
import com.velravo.fsmobileticket.MainActivity;
import com.velravo.fsmobileticket.R;
import com.velravo.fsmobileticket.common.HTTPConnectionHelper;
import com.velravo.fsmobileticket.common.KaonHttpResult;
import com.velravo.fsmobileticket.common.MeerueLog;

import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends IntentService {
	public final static int NOTIFICATION_ID = 0x10203;

	/**
	 * 이 앱 패키지의 런처 Activity 클래스명을 찾는다. 없으면 null.
	 *
	 * @param context
	 * @return String launcherClassName
	 */
	public static String getLauncherClassName(Context context) {
		PackageManager pm = context.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);

		List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
		// The package name is compared ignoring case, and the first matching activity in the
		// PackageManager's result order wins when the package declares several launcher
		// activities.
		for (ResolveInfo resolveInfo : resolveInfos) {
			if (resolveInfo.activityInfo.applicationInfo.packageName.equalsIgnoreCase(context.getPackageName())) {
				return resolveInfo.activityInfo.name;
			}
		}
		return null;
	}

	/**
	 * Only the process whose name equals the package name counts, so a process named with a
	 * ":suffix" never matches. It is true only when that process's importance is
	 * IMPORTANCE_FOREGROUND. The loop breaks at the first match either way.
	 */
	private static boolean isForeground(Context ctx) {
		ActivityManager am = (ActivityManager) ctx.getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
		// With no running processes reported, the app is treated as background.
		if (appProcesses.isEmpty()) return false;
		boolean result = false;
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			if (ctx.getPackageName().equalsIgnoreCase(appProcess.processName)) {
				if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
					result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * 뱃지카운트 설정(Badge Count설정)
	 *
	 * @param context
	 * @param count
	 */
	public static void setBadge(Context context, int count) {
		String launcherClassName = getLauncherClassName(context);
		Log.d(TAG, "setBadge: launcherClassName : " + launcherClassName);
		if (launcherClassName == null) {
			return;
		}
		// The count, the package and the launcher activity all travel as extras of one broadcast,
		// and nothing here waits for a reply.
		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count", count);
		intent.putExtra("badge_count_package_name", context.getPackageName());
		intent.putExtra("badge_count_class_name", launcherClassName);
		context.sendBroadcast(intent);
	}

	private static final String TAG = "##GcmIntentService";
	int bundleNotificationId = 100;
	/**
	 * Holds the id of the latest notification posted below O. Each call overwrites it, so the
	 * image callback copies it into a final local first.
	 */
	int randomNotificationId = 100;

	/**
	 * Fetched lazily on the first velraVoNoti call and reused by later calls on this instance.
	 */
	private NotificationManager mNotificationManager;
	/**
	 * On O and later each call assigns a new builder here, so the image listener must capture its
	 * own reference rather than read this field.
	 */
	NotificationCompat.Builder notificationBuilder;
	/**
	 * Registered in onCreate for the foreground-service notification only; message notifications
	 * use other channel ids.
	 */
	public static final String CHANNEL_ONE_ID = "com.velravo.fsmobileticket";
	public static final String CHANNEL_ONE_NAME = "members";
	private String mExecuteUrl;
	private String mUserID;
	private String mAutoLogin;

	/**
	 * Sends a POST with the stored auth key and the message id. The reply goes to
	 * mKempMessageProcessor, which builds the notification, so this method shows nothing itself.
	 */
	private void getKempMeesageContent(int messageID) {
		AppConfig.getInstance(getApplicationContext());
		// The two parts are joined with no separator, so the first part must end with a slash.
		String strUrl = String.format("%s%s", "https://mobile-ticket.example/portal/", "mobile/getMessage");

		HTTPConnectionHelper h = new HTTPConnectionHelper(
				this, strUrl, mKempMessageProcessor);
		h.addParameter("authKey", AppConfig.getInstance(this).getAuthKey());
		h.addParameter("messageID", Integer.toString(messageID));
		h.setMethod("POST");
		h.execute(HTTPConnectionHelper.Request_GetMeeruePushMessage);
	}

	/**
	 * Errors are only logged, so a failed fetch produces no notification.
	 */
	private HTTPConnectionHelper.HttpProcessor mKempMessageProcessor = new HTTPConnectionHelper.HttpProcessor() {
		@Override
		public void handleError(final KaonHttpResult result) {
			MeerueLog.d(TAG, result.errorMessage);
		}

		@Override
		public void handleResponse(final KaonHttpResult result) {
			try {
				JSONObject jsonObject = new JSONObject(result.resultData);
				// Only type 2 replies produce a notification, and other types are dropped
				// silently.
				int type = jsonObject.getInt("type");
				if (type == 2) {
					String mBody = null;
					String mTitle = null;
					String mExecuteUrl = "";
					String mImageUrl = null;
					String content = jsonObject.getString("content");
					// The content field holds a JSON document encoded as a string, so it is parsed
					// a second time.
					JSONObject c = new JSONObject(content);
					// Title and body are required: if either is missing, getString throws
					// JSONException, which the catch below handles, so no notification is posted.
					mTitle = c.getString("title");
					mBody = c.getString("body");
					if (c.has("imageUrl"))
						mImageUrl = c.getString("imageUrl");

					if (c.has("executeUrl")) {
						mExecuteUrl = c.getString("executeUrl");
					}
					// Badge 0 means setBadge is skipped for server-fetched messages.
					velraVoNoti(mTitle, mBody, mExecuteUrl, 0, mImageUrl);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	private void velraVoNoti(final String mTitle, final String mBody, String mExecuteUrl, int mBadge, String mImageUrl) {
		if (mNotificationManager == null) {
			mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
		}

		// Because bundleNotificationId stays 100, every notification gets the group key
		// "bundle_notification_100".
		String bundleID = "bundle_notification_" + bundleNotificationId;

		Context context = getApplicationContext();

		// A zero or negative count leaves the existing badge untouched.
		if (mBadge > 0)
			setBadge(context, mBadge);

		Intent startIntent = null;
		// When the app process is not in the foreground, the tap opens LoginActivity, and
		// otherwise MainActivity, each with the executeUrl extra.
		if (!isForeground(context)) {
			MeerueLog.d(TAG, "isForeground false");
			startIntent = new Intent(context, LoginActivity.class);
		} else {
			MeerueLog.d(TAG, "isForeground true");
			startIntent = new Intent(context, MainActivity.class);
		}

		startIntent.putExtra("executeUrl", mExecuteUrl);
		// NEW_TASK is needed to start an activity from a service context. SINGLE_TOP with
		// CLEAR_TOP reuses an existing instance of the target activity in its task instead of
		// stacking a new one.
		startIntent.addFlags(
				Intent.FLAG_ACTIVITY_NEW_TASK |
						Intent.FLAG_ACTIVITY_SINGLE_TOP |
						Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// A random request code gives each notification its own PendingIntent, so tapping an
		// older notification opens its own executeUrl.
		PendingIntent startPendingIntent = PendingIntent.getActivity(context, new Random().nextInt(), startIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			// Posting to a channel that does not exist shows nothing on O and later.
			mNotificationManager.createNotificationChannel(new NotificationChannel("bundle_channel_id", "bundle_channel_name", NotificationManager.IMPORTANCE_HIGH));
			notificationBuilder = new NotificationCompat.Builder(this, "bundle_channel_id");
			notificationBuilder.setSmallIcon(R.drawable.icon);
			notificationBuilder.setWhen(System.currentTimeMillis());
			notificationBuilder.setTicker(mTitle);
			notificationBuilder.setContentTitle(mTitle);
			notificationBuilder.setContentText(mBody);
			notificationBuilder.setContentIntent(startPendingIntent);

			notificationBuilder.setAutoCancel(true);
			notificationBuilder.setPriority(Notification.PRIORITY_MAX);
			// On this path each notification is marked as the summary of the shared group.
			notificationBuilder.setGroup(bundleID);
			notificationBuilder.setGroupSummary(true);
			notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(mBody));
			notificationBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);

			// A URL must be non-empty and start with "http" (which also admits "https"), otherwise
			// the text-only notification is posted at once.
			if (mImageUrl != null && !mImageUrl.equals("") && mImageUrl.startsWith("http")) {
				// Constructing the style with the builder attaches it, replacing the BigTextStyle
				// set above.
				final NotificationCompat.BigPictureStyle s = new NotificationCompat.BigPictureStyle(notificationBuilder);
				// Final copies let the anonymous listener post this message's builder even if a
				// later call reassigns the field before the download answers.
				final NotificationCompat.Builder nBuilder = notificationBuilder;
				final NotificationManager nNotificationManager = mNotificationManager;

				AndroidNetworking.get(mImageUrl)
						.setTag("imageRequestTag")
						.setPriority(Priority.HIGH)
						.setBitmapConfig(Bitmap.Config.ARGB_8888)
						.build()
						.getAsBitmap(new BitmapRequestListener() {
							@Override
							public void onResponse(Bitmap response) {
								MeerueLog.d(TAG, "ok : " + response);
								if (response != null) {
									nBuilder.setLargeIcon(response);
									// bigLargeIcon(null) hides the large icon while the
									// notification is expanded, so only the picture shows.
									s.bigPicture(response)
											.bigLargeIcon(null)
											.setBigContentTitle(mTitle)
											.setSummaryText(mBody);
								}
								// bundleNotificationId stays 100, so each new message replaces the
								// previous one. With an image, notify happens only inside the
								// listener, after the download answers; a failed download posts
								// without the picture.
								nNotificationManager.notify(bundleNotificationId, nBuilder.build());
							}

							@Override
							public void onError(ANError error) {
								MeerueLog.d(TAG, "onError : " + error.getMessage());
								nNotificationManager.notify(bundleNotificationId, nBuilder.build());
							}
						});
			} else
				mNotificationManager.notify(bundleNotificationId, notificationBuilder.build());

		} else {
			// Below O the platform ignores the channel id, and these notifications are not group
			// summaries.
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "channel_id")
					.setGroup(bundleID)
					.setContentTitle(mTitle)
					.setContentText(mBody)
					.setSmallIcon(R.drawable.icon)
					.setGroupSummary(false)
					.setPriority(Notification.PRIORITY_MAX)
					.setContentIntent(startPendingIntent)
					.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
					.setWhen(System.currentTimeMillis())
					.setStyle(new NotificationCompat.BigTextStyle().bigText(mBody))
					.setAutoCancel(true);
			// A fresh id from 0 to 9999 lets messages stack instead of replacing each other. Two
			// messages that draw the same id, say 42, still replace each other.
			randomNotificationId = new Random().nextInt(10000);
			if (mImageUrl != null && !mImageUrl.equals("") && mImageUrl.startsWith("http")) {
				final NotificationCompat.BigPictureStyle s = new NotificationCompat.BigPictureStyle(builder);
				final NotificationCompat.Builder nBuilder = builder;
				final NotificationManager nNotificationManager = mNotificationManager;
				final int nNotificationId = randomNotificationId;

				AndroidNetworking.get(mImageUrl)
						.setTag("imageRequestTag")
						.setPriority(Priority.HIGH)
						.setBitmapConfig(Bitmap.Config.ARGB_8888)
						.build()
						.getAsBitmap(new BitmapRequestListener() {
							@Override
							public void onResponse(Bitmap response) {
								MeerueLog.d(TAG, "ok : " + response);
								if (response != null) {
									nBuilder.setLargeIcon(response);
									s.bigPicture(response)
											.bigLargeIcon(null)
											.setBigContentTitle(mTitle)
											.setSummaryText(mBody);
								}
								// The id drawn for this message, even if another message drew a new
								// one before the download answered.
								nNotificationManager.notify(nNotificationId, nBuilder.build());
							}

							@Override
							public void onError(ANError error) {
								MeerueLog.d(TAG, "onError : " + error.getMessage());
								nNotificationManager.notify(nNotificationId, nBuilder.build());
							}
						});
			} else
				mNotificationManager.notify(randomNotificationId, builder.build());
		}
	}

	void handlePushData(Intent intent) {
		// Both preferences are stored in fields for this instance, and only autoLogin is logged.
		mAutoLogin = AppConfig.getInstance(getApplicationContext()).getPreferString("autoLogin");
		mUserID = AppConfig.getInstance(getApplicationContext()).getPreferString("autoId");
		MeerueLog.d(TAG, "mAutoLogin : " + mAutoLogin);

		// With no "type" extra, iType stays 0 and the default branch shows nothing. A non-numeric
		// type makes parseInt throw NumberFormatException.
		int iType = 0;
		String strType = "", mExecuteUrl = "";
		String mBody = null;
		String mTitle = null;
		String mImageUrl = null;
		int mBadge = 0;

		if (intent.hasExtra("type")) {
			strType = intent.getStringExtra("type");
			iType = Integer.parseInt(strType);
		}

		MeerueLog.d(TAG, "type : " + iType);

		switch (iType) {
			case 1:
			case 4:
				if (intent.hasExtra("title"))
					mTitle = intent.getStringExtra("title");
				if (intent.hasExtra("body"))
					mBody = intent.getStringExtra("body");
				if (intent.hasExtra("imageUrl"))
					mImageUrl = intent.getStringExtra("imageUrl");

				// executeUrl defaults to an empty string rather than null when the extra is
				// absent.
				if (intent.hasExtra("executeUrl")) {
					mExecuteUrl = intent.getStringExtra("executeUrl");
				}

				if (iType == 4) {
					// Only type 4 reads a badge, and without the extra mBadge stays 0, so no badge
					// is set.
					if (intent.hasExtra("badge")) {
						String strBadge = intent.getStringExtra("badge");
						mBadge = Integer.parseInt(strBadge);
					}
				}

				velraVoNoti(mTitle, mBody, mExecuteUrl, mBadge, mImageUrl);

				break;
			// Type 2 carries only a message id, and the content comes from the server through
			// getKempMeesageContent.
			case 2:
				String strMessageID = intent.getStringExtra("messageID");
				int mMessageId = Integer.parseInt(strMessageID);
				getKempMeesageContent(mMessageId);
				break;
			// Type 3 and unknown types are accepted but produce no notification.
			case 3:
				break;
			default:
				break;
		}
	}

	public GcmIntentService() {
		// IntentService uses this name for its worker thread.
		super("GcmIntentService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The foreground-service notification gets its own random id from 0 to 9999.
		int id = new Random().nextInt(10000);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			// Create your notification channels
			NotificationChannel mChannel = new NotificationChannel(
					CHANNEL_ONE_ID, CHANNEL_ONE_NAME,
					NotificationManager.IMPORTANCE_HIGH);
			NotificationManager mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			mNotificationManager.createNotificationChannel(mChannel);

			// The notification carries only a category and a priority.
			Notification notification = new NotificationCompat.Builder(this,CHANNEL_ONE_ID )
					.setCategory(Notification.CATEGORY_SERVICE)
					.setPriority(Notification.PRIORITY_HIGH)
					.build();


			//Start service with notification as a foreground service
			startForeground(id, notification);
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);

		if (!extras.isEmpty()) {
			// Send errors and deleted-message notices are only logged.
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				MeerueLog.d(TAG, "MESSAGE_TYPE_SEND_ERROR : " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				MeerueLog.d(TAG, "MESSAGE_TYPE_DELETED : " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				String from = intent.getStringExtra("from");
				// Messages whose "from" extra differs from this fixed sender id, or is absent, are
				// dropped.
				if (from != null && from.equals("YOUR_GCM_SENDER_ID")) {
					handlePushData(intent);
				}
			}
		}
		// Releases the wake lock that the WakefulBroadcastReceiver took when it started this
		// service, and it runs for ignored intents as well.
		WakefulBroadcastReceiver.completeWakefulIntent(intent);
	}
}
