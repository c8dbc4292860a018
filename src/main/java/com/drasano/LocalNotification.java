/*
 * Schedules a notification. The caller fills the public fields and calls sendAsAlarm, which packs
 * them into an intent aimed at this receiver and sets a wake-up alarm for when. When the alarm
 * fires, onReceive unpacks the same extras and, on Android 8 and later, creates a channel. It
 * posts the notification under the same id with a tap intent for the class named in the alarm.
 * Cancel removes both the pending alarm and any posted notification by id.
 */
package com.drasano;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

/**
 * A notification that an alarm posts at its time. The alarm comes back to this receiver, which
 * posts the notification; touching it opens the class given to sendAsAlarm with the extras.
 */
public class LocalNotification extends BroadcastReceiver {
	static final String CHANNEL_ID = "local_notifications";

	public int id = 0;
	public Bundle extra = null;
	/** Milliseconds since the epoch. */
	public long when = 0;
	public int iconNumber = 0;
	public int icon = 0;
	public String title = null;
	public String text = null;
	public Uri sound = null;

	public void setSecondsAfter(int seconds) {
		// The 1000L makes the product a long, so large second counts do not overflow int; 90 gives
		// now plus 90000 ms.
		when = System.currentTimeMillis() + seconds * 1000L;
	}

	/** The same id gives the same alarm, whatever the extras, so Cancel can find it. */
	static PendingIntent alarmIntent(Context context, int id, Intent intent) {
		// With FLAG_UPDATE_CURRENT, a later sendAsAlarm with a reused id overwrites the pending
		// alarm's extras, and set then replaces its time.
		return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	public void sendAsAlarm(Context context, Class cls) {
		Intent intent = new Intent(context, LocalNotification.class);
		intent.putExtra("id", id);
		intent.putExtra("extra", extra);
		intent.putExtra("when", when);
		intent.putExtra("iconNumber", iconNumber);
		intent.putExtra("icon", icon);
		intent.putExtra("title", title);
		intent.putExtra("text", text);
		intent.putExtra("sound", sound);
		// A Class cannot travel as an extra, so its name is stored and onReceive resolves it with
		// setClassName.
		intent.putExtra("class", cls.getName());
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP reads when as wall-clock milliseconds and wakes the device; from Android 4.4
		// on, set is inexact and the system may defer delivery.
		alarms.set(AlarmManager.RTC_WAKEUP, when, alarmIntent(context, id, intent));
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Each extra is read back under the key sendAsAlarm wrote it with; a missing id falls back
		// to 0.
		int id = intent.getIntExtra("id", 0);
		Intent open = new Intent().setClassName(context, intent.getStringExtra("class"));
		Bundle extra = intent.getBundleExtra("extra");
		if (extra != null)
			open.putExtras(extra);
		Uri sound = intent.getParcelableExtra("sound");
		// From Android 8 a notification sounds as its channel does: one channel per sound.
		String channel = sound == null ? CHANNEL_ID : CHANNEL_ID + ":" + sound;
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= 26) {
			// Once a channel exists, its sound cannot be changed by the app, which is why each
			// sound needs a separate channel id.
			NotificationChannel notificationChannel = new NotificationChannel(channel, "Notifications", NotificationManager.IMPORTANCE_DEFAULT);
			if (sound != null)
				notificationChannel.setSound(sound, null);
			manager.createNotificationChannel(notificationChannel);
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel)
			.setSmallIcon(intent.getIntExtra("icon", 0))
			.setContentTitle(intent.getStringExtra("title"))
			.setContentText(intent.getStringExtra("text"))
			.setNumber(intent.getIntExtra("iconNumber", 0))
			.setWhen(intent.getLongExtra("when", 0))
			.setAutoCancel(true)
			.setContentIntent(PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		if (sound != null)
			builder.setSound(sound);
		if (extra != null)
			builder.addExtras(extra);
		manager.notify(id, builder.build());
	}

	public static void Cancel(Context context, int id) {
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// A bare intent for this receiver matches the scheduled one because extras are not
		// compared; together with the same id, it finds the alarm.
		alarms.cancel(alarmIntent(context, id, new Intent(context, LocalNotification.class)));
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(id);
	}

	/** Cancels every id from 0 up to idMax. */
	public static void CancelAll(Context context, int idMax) {
		// The bound is inclusive: idMax 3 cancels ids 0, 1, 2 and 3, and a negative idMax cancels
		// nothing.
		for (int id = 0; id <= idMax; id++)
			Cancel(context, id);
	}
}
