/*
 * Turns the push broadcast into a posted notification. onReceive parses the "pushData" JSON for
 * title, body, imageUrl and executeUrl, then calls velraVoNoti. That method picks the activity a
 * tap opens: LoginActivity when this app's process is not foreground, MainActivity when it is.
 * Both receive executeUrl as an extra. On Android 8 and later every notification uses the fixed ID
 * 100, so a new one replaces the last. Older versions use a random ID below 10000. An "http" image
 * URL delays posting until the download answers. Static helpers find the launcher activity and
 * broadcast a badge count.
 */
package com.velravo.fsmobileticket.service.fcm;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.BitmapRequestListener;
import com.velravo.fsmobileticket.LoginActivity;
import com.velravo.fsmobileticket.MainActivity;
import com.velravo.fsmobileticket.R;
import com.velravo.fsmobileticket.common.MeerueLog;

import java.util.List;
import java.util.Random;

import org.json.JSONObject;

public class PushReceiver extends BroadcastReceiver {

	private static final String TAG = "##PushReceiver";

	/**
	 * Set on every onReceive before velraVoNoti runs, which reads it for the manager, intents and
	 * PendingIntent.
	 */
	private Context mContext;
	/**
	 * Stays 100 throughout. It is both the Android 8+ notification ID and the suffix of the group
	 * key "bundle_notification_100", so notify with it replaces the previous notification.
	 */
	int bundleNotificationId = 100;
	/**
	 * Reassigned to a random value in 0..9999 for each pre-Android 8 notification.
	 */
	int channelNotificationId = 100;
	private NotificationManager mNotificationManager;
	/**
	 * Replaced with a fresh builder on each Android 8+ call.
	 */
	NotificationCompat.Builder notificationBuilder;

	/**
	 * Queries all launcher activities and returns the class name of the first one whose package
	 * matches this app, ignoring case. It returns null when none matches, and setBadge then sends
	 * nothing.
	 */
	public static String getLauncherClassName(Context context) {
		PackageManager pm = context.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(intent, 0);
		for (ResolveInfo resolveInfo : resolveInfoList) {
			if (resolveInfo.activityInfo.applicationInfo.packageName.equalsIgnoreCase(context.getPackageName())) {
				return resolveInfo.activityInfo.name;
			}
		}
		return null;
	}

	// foreground 인지 background 인지 체크
	private static boolean isForeground(Context context) {
		// Finds the running process named like this app's package. It is foreground only if its
		// importance is IMPORTANCE_FOREGROUND. An empty list or no matching process gives false.
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();

		if ( appProcesses.isEmpty() ) return false;

		boolean isForeground = false;
		for ( ActivityManager.RunningAppProcessInfo appProcess : appProcesses ) {
			//현재 앱의 패키지 이름과 동일한 포그라운드 리스트가 있다면 포그라운드로 처리한다.
			if ( context.getPackageName().equalsIgnoreCase(appProcess.processName) ) {
				isForeground = appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
				break;
			}
		}
		return isForeground;
	}

	/**
	 * Builds and posts one notification. With an image URL, the post moves into the download
	 * callbacks and the method returns early. number reaches the notification only on Android 8
	 * and later.
	 */
	@SuppressLint("WrongConstant")
	private void velraVoNoti(String title, String body, String url, int number, String imageUrl) {
		Intent intent = null;
		PendingIntent contentIntent;

		//notification OS별 설정
		Notification notification;
		// Created lazily and kept for later calls on the same receiver instance.
		if (mNotificationManager == null) {
			mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		String notiGroupKey = "bundle_notification_" + bundleNotificationId;

		Log.d(TAG, "velraVoNoti: badge : " + number);
		Log.d(TAG, "velraVoNoti: url : " + url);

		// The process state at arrival time decides the tap target, not the state when the user
		// taps.
		if(!isForeground(mContext)) {
			MeerueLog.d(TAG, "isForeground false");

			intent = new Intent(mContext, LoginActivity.class);
		} else {
			MeerueLog.d(TAG, "isForeground true");
			intent = new Intent(mContext, MainActivity.class);
		}


		intent.putExtra("executeUrl", url);
		// NEW_TASK is needed to start an activity from a receiver's context. CLEAR_TOP with
		// SINGLE_TOP reuses an existing instance and delivers the intent to it instead of stacking
		// a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// A random request code gives each notification its own PendingIntent, so an earlier
		// notification still shown keeps its own executeUrl.
		contentIntent = PendingIntent.getActivity(mContext, new Random().nextInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Log.d(TAG, "velraVoNoti: mNotificationManager.getNotificationChannels() : " + mNotificationManager.getNotificationChannels());
			Log.d(TAG, "velraVoNoti: NotificationManager.getNotificationChannels() : " + mNotificationManager.getNotificationChannels().size());

			// The two channels are created only while fewer than two channels exist, so later
			// calls skip creation once both are present.
			if (mNotificationManager.getNotificationChannels().size() < 2) {
				NotificationChannel bundle_channel_id = new NotificationChannel("bundle_channel_id", "bundle_channel_name",
						NotificationManager.IMPORTANCE_HIGH);
				mNotificationManager.createNotificationChannel(bundle_channel_id);

				NotificationChannel channel_id = new NotificationChannel("channel_id", "channel_name",
						NotificationManager.IMPORTANCE_DEFAULT);
				mNotificationManager.createNotificationChannel(channel_id);
			}
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Log.d(TAG, "velraVoNoti: android.os.Build.VERSION.SDK_INT : " + android.os.Build.VERSION.SDK_INT);

			// Posts to the high-importance "bundle_channel_id"; "channel_id" is used only by the
			// pre-Android 8 builder, where NotificationCompat ignores channels.
			notificationBuilder = new NotificationCompat.Builder(mContext, "bundle_channel_id");
			notificationBuilder.setSmallIcon(com.velravo.fsmobileticket.R.drawable.icon);

			notificationBuilder.setWhen(System.currentTimeMillis());
			notificationBuilder.setTicker(title);
			notificationBuilder.setContentTitle(title);
			notificationBuilder.setContentText(body);
			notificationBuilder.setContentIntent(contentIntent);
			notificationBuilder.setAutoCancel(true);
			notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
			notificationBuilder.setGroup(notiGroupKey);
			// Marked as summary of its own group, sharing the fixed group key with every earlier
			// Android 8+ notification.
			notificationBuilder.setGroupSummary(true);
			notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(body));

			notificationBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE); //노티피케이션 추가설정
			// Badge count shown by launchers that support it; onReceive always passes 0.
			notificationBuilder.setNumber(number);
			//이미지 로딩을 위한 스타일 셋팅

			if(imageUrl != null && !imageUrl.equals("") && imageUrl.startsWith("http")) {
				NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle(notificationBuilder);
				// The listener captures these local copies, so the callback posts this call's
				// builder even if a later push reassigns the field.
				NotificationCompat.Builder finalNotificationBuilder = notificationBuilder;
				NotificationManager finalMNotificationManager = mNotificationManager;
				AndroidNetworking.get(imageUrl)
						.setTag("imageRequestTag")
						.setPriority(Priority.HIGH)
						.setBitmapConfig(Bitmap.Config.ARGB_8888)
						.build()
						.getAsBitmap(new BitmapRequestListener() {
							@Override
							public void onResponse(Bitmap bitmap) {
								MeerueLog.d(TAG, "ok : " + bitmap);

								if(bitmap != null) {
									finalNotificationBuilder.setLargeIcon(bitmap);
									// bigLargeIcon(null) hides the large icon in the expanded view
									// so only the big picture shows there.
									bigPictureStyle.bigPicture(bitmap).bigLargeIcon(null).setBigContentTitle(title).setSummaryText(body);
								}

								// Posting happens only once the download answers. A null bitmap
								// still posts without the picture, and so does onError.
								finalMNotificationManager.notify(bundleNotificationId /* ID of notification */, finalNotificationBuilder.build());
							}

							@Override
							public void onError(ANError error) {
								MeerueLog.d(TAG, "onError : " + error.getMessage());
								finalMNotificationManager.notify(bundleNotificationId /* ID of notification */, finalNotificationBuilder.build());
							}
						});
				// Stops the immediate post below, so the notification is posted once, from the
				// callback.
				return;
			}
			notification = notificationBuilder.build();
			mNotificationManager.notify(bundleNotificationId /* ID of notification */, notification);
		} else {
			// Pre-Android 8 path: not a group summary, and no number is set.
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext, "channel_id");
			mBuilder.setGroup(notiGroupKey);
			mBuilder.setContentTitle(title);
			mBuilder.setContentText(body);
			mBuilder.setSmallIcon(com.velravo.fsmobileticket.R.drawable.icon);
			mBuilder.setGroupSummary(false);
			mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
			mBuilder.setContentIntent(contentIntent);
			mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE); //노티피케이션 추가설정
			mBuilder.setWhen(System.currentTimeMillis());
			mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(body));
			mBuilder.setAutoCancel(true);

			// Each older-version notification gets its own ID, so earlier ones usually stay
			// listed; two that draw the same value replace each other.
			channelNotificationId = new Random().nextInt(10000);

			//이미지 로딩을 위한 스타일 셋팅
			if(imageUrl != null && !imageUrl.equals("") && imageUrl.startsWith("http")) {
				NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle(mBuilder);
				NotificationManager finalMNotificationManager = mNotificationManager;
				AndroidNetworking.get(imageUrl)
						.setTag("imageRequestTag")
						.setPriority(Priority.HIGH)
						.setBitmapConfig(Bitmap.Config.ARGB_8888)
						.build()
						.getAsBitmap(new BitmapRequestListener() {
							@Override
							public void onResponse(Bitmap bitmap) {
								MeerueLog.d(TAG, "ok : " + bitmap);
								if(bitmap != null) {
									mBuilder.setLargeIcon(bitmap);
									bigPictureStyle.bigPicture(bitmap).bigLargeIcon(null).setBigContentTitle(title).setSummaryText(body);
								}

								finalMNotificationManager.notify(channelNotificationId /* ID of notification */, mBuilder.build());
							}

							@Override
							public void onError(ANError error) {
								MeerueLog.d(TAG, "onError : " + error.getMessage());
								finalMNotificationManager.notify(channelNotificationId /* ID of notification */, mBuilder.build());
							}
						});
				// As above, the callback does the single post.
				return;
			}

			notification = mBuilder.build();
			mNotificationManager.notify(channelNotificationId /* ID of notification */, notification);
		}

	}

	/*
	 * 노티피케이션에 숫자 추가하기
	 * */
	public static void setBadge(Context context, int count) {
		// Sends the badge broadcast carrying count, package and launcher class. It returns
		// silently when getLauncherClassName finds no launcher activity.
		String launcherClassName = PushReceiver.getLauncherClassName(context);
		if (launcherClassName == null) {
			return;
		}
		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count", count);
		intent.putExtra("badge_count_package_name", context.getPackageName());
		intent.putExtra("badge_count_class_name", launcherClassName);
		context.sendBroadcast(intent);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Kept in the field because velraVoNoti reads mContext rather than taking a parameter.
		mContext = context;

		Log.d(TAG, "intent.getAction() : " + intent.getAction());
		Log.d(TAG, "onReceive: intent : " + intent.getData());
		// Extras as filled by FireBaseMessagingService.handleKempMessage.
		String pushType = intent.getStringExtra("pushType");
		String pushData = intent.getStringExtra("pushData");

		Log.d(TAG, "onReceive: pushType : " + pushType);
		Log.d(TAG, "onReceive: pushData : " + pushData);

		String title = null;
		String body = null;
		String imageUrl = null;
		String executeUrl = null;

		// Any parse failure is swallowed and the notification is still posted with whatever was
		// set before it. A missing "executeUrl" key gives "", but a failure earlier in parsing
		// leaves it null.
		try {
			JSONObject jsonObject = new JSONObject(pushData);

			if (jsonObject.has("title")) {
				title = jsonObject.getString("title");
			}
			if (jsonObject.has("body")) {
				body = jsonObject.getString("body");
			}

			if (jsonObject.has("imageUrl")) {
				imageUrl = jsonObject.getString("imageUrl");
			}
			if (jsonObject.has("executeUrl")) {
				executeUrl = jsonObject.getString("executeUrl");
			} else {
				executeUrl = "";
			}
		} catch (Exception e)
		{

		}

		Log.d(TAG, "onReceive: title : " + title);
		Log.d(TAG, "onReceive: body : " + body);
		Log.d(TAG, "onReceive: imageUrl : " + imageUrl);
		Log.d(TAG, "onReceive: executeUrl : " + executeUrl);

		// Always 0, so setNumber receives 0 on Android 8 and later.
		int badgeNumber = 0;
		velraVoNoti(title, body, executeUrl, badgeNumber, imageUrl);

	}
}
