/*
 * Turns a push-message payload, a map of extras, into a system notification. processMessage first
 * makes sure the notification channel exists through initChannels, then reads the extras and fills
 * in defaults. It picks what a tap opens from the "type" value and builds and posts the
 * notification through getManager. Only the types "link", "info" and "pm" are posted; any other
 * type ends without a notification. The notification id comes from the collapse key or the type,
 * so a later message with the same key replaces the earlier one.
 */
package net.zalsarix.app.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import net.zalsarix.app.ActMain;
import net.zalsarix.app.App;
import net.zalsarix.app.R;

public class HNotification
{
	private static final String TAG = "HNotification";
	
	
	public static final String CHANNEL_ID_DEFAULT = "default";
	/**
	 * Read from the app-name resource once, when the class is loaded, so App.getAppContext() must
	 * already return a context the first time HNotification is touched.
	 */
	public static final String CHANNEL_NAME_DEFAULT = App.getAppContext().getString(R.string.app_name);
	
	
	public static void processMessage(Map<String, Object> extras)
	{
		Log.v(TAG, "processMessage, extras: " + extras);
		
		// On Android 8+ a notification posted to a channel that does not exist is not shown. The
		// builder below targets CHANNEL_ID_DEFAULT, so the channel is checked before every
		// message; once it exists the call only logs.
		initChannels();
		
		/**
		 * get data
		 */
		String collapseKey = (String) extras.get("collapse_key");
		
		// Each value is cast to String, so a non-string value under any of these keys throws
		// ClassCastException and ends processing.
		String type = (String) extras.get("type");
		
		String message = (String) extras.get("message");
		String thumb   = (String) extras.get("thumb");
		
		String gonext = (String) extras.get("gonext");
		
		
		String title   = (String) extras.get("title");
		String content = (String) extras.get("content");
		String count   = (String) extras.get("count");
		
		
		// "type" is the only required key; null or empty stops here before anything is built.
		if (
			type == null ||
			"".equals(type)
		) {
			Log.v(TAG, "missing type key in bundle");
			return;
		}
		
		
		if (message == null) { message = ""; }
		if (thumb   == null) { thumb   = ""; }
		
		if (gonext == null) { gonext = ""; }
		
		
		// An empty or missing title falls back to the app name. Empty content falls back to
		// message, which may itself be "", so a payload with neither gives an empty body.
		if (title == null || title.equals("")) { title = App.getAppContext().getString(R.string.app_name); }
		if (content == null) { content = ""; }
		if (content.equals("")) { content = message; }
		
		if (count == null) { count = ""; }
		
		
		int id = 0;
		// Example: two messages with collapse_key "chat7" get the same id, so the second replaces
		// the first. Without a collapse key every message of one type shares a slot, so a new "pm"
		// replaces the previous "pm".
		if (collapseKey != null) { id = collapseKey.hashCode(); } else { id = type.hashCode(); }
		
		
		/**
		 * build notify!
		 */
		Intent intent = null;
		if (
			type.equals("link")
		) {
			// browser intent for the link, opened by a tap on the notification
			String link = (String) extras.get("link");
			if (link == null) link = "";
			if (!link.startsWith("http://") && !link.startsWith("https://")) link = "http://" + link;
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
		} else if (
			type.equals("info") ||
			type.equals("pm")
		) {
			intent = new Intent(App.getAppContext(), ActMain.class);
			// SINGLE_TOP with CLEAR_TOP reuses a running ActMain and removes activities above it
			// instead of stacking a new copy. The extras let ActMain tell that it was opened from
			// a cloud message and where to go next.
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("source", "cloudMsg");
			intent.putExtra("type", type);
			intent.putExtra("gonext", gonext);
		}
		// link, info and pm are posted alike; only their content intents differ.
		if (intent != null) {
			boolean quiet = false;
			
			// Quiet only drops sound and lights below; the notification is still posted.
			if (type.equals("pm") && AppBase.isAppVisible()) {
				Log.v(TAG, "type is 'pm' and app is visible - quiet = true");
				quiet = true;
			}
			
			PendingIntent pi = null;
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
				// The request code is the current time cast to int, so each notification gets its
				// own PendingIntent and does not overwrite another's extras. From Android 12 a
				// mutability flag is mandatory.
				pi = PendingIntent.getActivity(App.getAppContext(), (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_MUTABLE);
			} else {
				pi = PendingIntent.getActivity(App.getAppContext(), (int) System.currentTimeMillis(), intent, 0);
			}
			
			
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				App.getAppContext(),
				CHANNEL_ID_DEFAULT
			)
				.setStyle(
					new NotificationCompat.BigTextStyle()
						.setBigContentTitle(title)
						.bigText(content)
				)
				.setColor(ContextCompat.getColor(AppBase.getAppContext(), R.color.colorAccent))
				.setContentTitle(title)
				.setTicker(message)
				.setContentText(content)
				.setSmallIcon(R.drawable.ic_notification)
				.setContentIntent(pi)
				.setAutoCancel(true)
				.setPriority(NotificationCompat.PRIORITY_HIGH)
			;
			
			// Example: "3" shows the number 3; "abc" logs an error and leaves the number unset.
			if (!count.equals("")) {
				try {
					mBuilder.setNumber(Integer.parseInt(count));
				} catch (Exception e) {
					Log.e(TAG, "count parse error!");
				}
			}
			
			// thumb is parsed as a Uri and scaled to fit the system large-icon size; if no bitmap
			// comes back, the notification has no large icon.
			if (!thumb.equals("")) {
				int largeIconWidth = AppBase.getAppContext().getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
				int largeIconHeight = AppBase.getAppContext().getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
				Bitmap bmp = HImage.getResizedBitmapFromUri(
					App.getAppContext(),
					Uri.parse(thumb),
					largeIconWidth,
					largeIconHeight,
					HImage.ScalingLogic.FIT, false);
				
				if (bmp != null) {
					mBuilder.setLargeIcon(bmp);
				}
			}
			
			
			Notification notif = mBuilder.build();
			notif.flags |= Notification.FLAG_AUTO_CANCEL;
			
			if (!quiet) {
				// These defaults matter only below Android 8; from then on the channel's settings
				// decide sound and lights.
				notif.defaults |= Notification.DEFAULT_SOUND;
				notif.defaults |= Notification.DEFAULT_LIGHTS;
			}
			
			getManager().notify(id, notif);
		}
	}
	
	/**
	 * Connects to the URL and returns the response body stream, or null after logging on any
	 * failure. The caller owns the stream and must close it.
	 */
	private static InputStream getInputStream(String link)
	{
		Log.v(TAG, "getInputStream: " + link);
		
		URL url;
		InputStream in = null;
		try {
			url = new URL(link);
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			connection.connect();
			in = connection.getInputStream();
		} catch (Exception e) {
			Log.e(TAG, "getInputStream URL exception");
			e.printStackTrace();
			return null;
		}
		
		return in;
	}
	
	
	public static void initChannels()
	{
		// Notification channels exist only from Android 8 (API 26).
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) { return; }
		
		/**
		 * channel 'default'
		 */
		NotificationChannel channel = getManager().getNotificationChannel(CHANNEL_ID_DEFAULT);
		// The system keeps a channel's settings once it is created. Changes to the values below
		// therefore reach only devices where the channel does not yet exist.
		if (channel == null) {
			Log.v(TAG, "initChannels, create channel: " + CHANNEL_ID_DEFAULT);
			
			channel = new NotificationChannel(CHANNEL_ID_DEFAULT, CHANNEL_NAME_DEFAULT, NotificationManager.IMPORTANCE_HIGH);
			
			channel.enableLights(true);
			channel.enableVibration(false);
			channel.setLightColor(ContextCompat.getColor(App.getAppContext(), R.color.colorAccent));
			channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			channel.setShowBadge(true);
			
			getManager().createNotificationChannel(channel);
			
		} else {
			Log.v(TAG, "initChannels, channel '" + CHANNEL_ID_DEFAULT + "' exists, cancel");
		}
	}
	
	
	public static NotificationManager getManager()
	{
		return (NotificationManager) App.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
