/*
 * Builds every notification through one private notify method on a single channel, using the
 * notification id also as the PendingIntent request code. Ids are split into ranges so kinds do
 * not replace each other: alarms use their own ids, reminders count down from -1, and skin updates
 * share the fixed id 0, so a newer one replaces the older.
 */
package net.alnetro.lexy.store;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.util.HashSet;

import net.alnetro.lexy.LinkusApplication;
import net.alnetro.lexy.R;
import net.alnetro.lexy.activity.AuthAcceptActivity;
import net.alnetro.lexy.activity.NotifiActivity;
import net.alnetro.lexy.activity.SkinMgrAllDeviceActivity;
import net.alnetro.lexy.bean.AlarmInfo;

/**
 * Status bar notifications of the app: device alarms and invitations (the alarm id is the
 * notification id), reminders, and skin updates.
 */
public class NotificationHelper {
	private static final String CHANNEL_ID = "lexy";
	/** Id of the skin update notification; alarm ids start at 1, so they never take it. */
	private static final int SKIN_UPDATE_ID = 0;

	private static NotificationHelper instance;
	private Context context;
	private NotificationManager manager;
	/** Id of the next reminder: counts down from -1, away from the alarm ids. */
	private int reminderId = -1;

	private NotificationHelper(Context context) {
		this.context = context.getApplicationContext();
		manager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
		// From API 26 a notification posted to a channel that does not exist is not shown, so the
		// channel is created here; creating it again is a no-op.
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					this.context.getString(R.string.my_notification), NotificationManager.IMPORTANCE_DEFAULT));
		}
	}

	public static synchronized NotificationHelper getInstance() {
		if (instance == null) {
			instance = new NotificationHelper(LinkusApplication.getInstance());
		}
		return instance;
	}

	private void notify(int id, String title, String text, Intent intent) {
		// Needed because the activity is started from the application context, which has no task
		// of its own.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Using id as request code keeps each notification's PendingIntent separate;
		// FLAG_UPDATE_CURRENT refreshes the extras when the same id is reused.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_dialog_info)
				.setContentTitle(title)
				.setContentText(text)
				.setAutoCancel(true)
				.setContentIntent(pendingIntent);
		manager.notify(id, builder.build());
	}

	/**
	 * An invitation opens its accept page, any other alarm the notification list.
	 */
	public void showAlarm(Context context, AlarmInfo alarm, String name) {
		Intent intent;
		if (alarm.type == AlarmInfo.Type.AUTH_INVITE) {
			intent = new Intent(context, AuthAcceptActivity.class);
			intent.putExtra("alarm_info_id", alarm._id);
		} else {
			intent = new Intent(context, NotifiActivity.class);
		}
		notify((int) alarm._id, name, alarm.text, intent);
	}

	public void showNotification(Context context, String title, String text) {
		int id;
		synchronized (this) {
			// Taken under the lock so two threads never receive the same id; the first call gets
			// -1, the next -2.
			id = reminderId--;
		}
		notify(id, title, text, new Intent(context, NotifiActivity.class));
	}

	/**
	 * Tells of skin updates for these device types; the notification opens the skin manager
	 * with them.
	 */
	public void handleAlarmIds(HashSet<Integer> deviceTypes) {
		Intent intent = new Intent(context, SkinMgrAllDeviceActivity.class);
		// The set travels as a Serializable extra.
		intent.putExtra("device_types_have_skin_update", deviceTypes);
		notify(SKIN_UPDATE_ID, context.getString(R.string.skin_mgr), context.getString(R.string.plz_upgrade_skin), intent);
	}

	/**
	 * Accepts any id used here: an alarm id, a reminder id, or 0 for the skin update.
	 */
	public void cancelById(int id) {
		manager.cancel(id);
	}

	public void cancelAllNotifications() {
		manager.cancelAll();
	}
}
