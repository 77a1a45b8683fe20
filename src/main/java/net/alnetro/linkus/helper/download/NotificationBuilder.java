/*
 * Builds the system notifications shown for downloads. The constructor registers the
 * low-importance "downloads" channel, and every build method starts from the shared builder, which
 * sets icon, download title and one text line. Each method then adds the progress, ongoing or
 * auto-cancel settings for its state.
 */
package net.alnetro.linkus.helper.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import net.alnetro.linkus.helper.AppResources;

/**
 * Notifications of visible downloads: title, state and progress.
 */
class NotificationBuilder
{
	private static final String	CHANNEL_ID	= "downloads";
	private final Context		ctx;

	NotificationBuilder(Context ctx)
	{
		this.ctx = ctx;
		// Channels exist only from API 26; on older versions the channel id given to
		// NotificationCompat is ignored.
		if (Build.VERSION.SDK_INT >= 26)
		{
			NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()), NotificationManager.IMPORTANCE_LOW));
		}
	}

	private NotificationCompat.Builder builder(DownloadInfo info, int icon, String text)
	{
		// setOnlyAlertOnce keeps an update of an already shown notification from alerting again.
		return new NotificationCompat.Builder(ctx, CHANNEL_ID).setSmallIcon(icon).setContentTitle(info.title)
				.setContentText(text).setOnlyAlertOnce(true);
	}

	private String percent(DownloadInfo info)
	{
		return Helpers.computeProgress(info.totalBytes, info.currentBytes) + "%";
	}

	public Notification buildProgressNotification(DownloadInfo info)
	{
		// With an unknown total (0 or less) the bar is indeterminate; otherwise it shows
		// computeProgress out of 100. Speed is formatted as a size and followed by /s.
		return builder(info, android.R.drawable.stat_sys_download,
				percent(info) + "  " + Helpers.formatSize(ctx, info.speed) + "/s")
				.setProgress(100, Helpers.computeProgress(info.totalBytes, info.currentBytes), info.totalBytes <= 0)
				.setOngoing(true).build();
	}

	/**
	 * Started or paused.
	 */
	public Notification buildStatusNotification(DownloadInfo info)
	{
		// PENDING counts as running, so a queued download shows the download icon and stays
		// ongoing; any other status is shown as paused, with the done icon, and can be swiped
		// away.
		boolean running = info.status == DownloadStatus.STATUS_RUNNING || info.status == DownloadStatus.STATUS_PENDING;
		String text = running ? percent(info) : ctx.getString(AppResources.string.pause) + "  " + percent(info);
		return builder(info, running ? android.R.drawable.stat_sys_download : android.R.drawable.stat_sys_download_done, text)
				.setOngoing(running).build();
	}

	public Notification buildCompletedNotification(DownloadInfo info)
	{
		// Shows the bytes received rather than totalBytes, and is removed when tapped.
		return builder(info, android.R.drawable.stat_sys_download_done, Helpers.formatSize(ctx, info.currentBytes))
				.setAutoCancel(true).build();
	}

	public Notification buildFailedNotification(DownloadInfo info)
	{
		return builder(info, android.R.drawable.stat_notify_error, ctx.getString(AppResources.string.download_failed))
				.setAutoCancel(true).build();
	}

	public Notification buildCanceledNotification(DownloadInfo info)
	{
		return builder(info, android.R.drawable.stat_notify_error, ctx.getString(AppResources.string.cancel))
				.setAutoCancel(true).build();
	}
}
