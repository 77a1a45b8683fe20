/*
 * Process-wide hub that turns download lifecycle events into status-bar notifications and listener
 * callbacks, and runs download work on a shared pool. Each on* method ignores a null info. When
 * the download's visibility is 0, it posts or cancels a notification keyed by the download's _id,
 * then calls the matching method on every registered DownloadStatusListener on the calling thread.
 * Completion can instead dismiss the notification and open the file in a viewer. Network, roaming
 * and package-uid helpers read system services through the Context kept by the single instance.
 */
package net.alnetro.linkus.helper.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

class DownloadManager2
{
	/**
	 * Lazily created single instance; getInstance fills it once and returns it on every later
	 * call.
	 */
	private static DownloadManager2	ins;
	private Context					ctx;
	private ExecutorService			executor;

	private NotificationManager		notificationManager;
	private NotificationBuilder		notificationBuilder;

	/**
	 * Copy-on-write list, so iteration in the on* methods sees a fixed snapshot and does not hit
	 * ConcurrentModificationException when listeners are added or removed meanwhile.
	 */
	List<DownloadStatusListener> listeners;

	protected DownloadManager2(Context ctx)
	{
		this.ctx = ctx;

		notificationManager = (NotificationManager) (this.ctx).getSystemService(Context.NOTIFICATION_SERVICE);
		notificationBuilder = new NotificationBuilder(ctx);

		// At most three submitted tasks run at a time; further ones wait in the pool's queue.
		executor = Executors.newFixedThreadPool(3);
		listeners = new CopyOnWriteArrayList<DownloadStatusListener>();
	}

	/**
	 * Double-checked locking: the Context passed on the first call builds the instance, and the
	 * ctx passed on any later call is ignored.
	 */
	public static DownloadManager2 getInstance(Context ctx)
	{
		if (ins == null)
		{
			synchronized (DownloadManager2.class)
			{
				if (ins == null)
				{
					ins = new DownloadManager2(ctx);
				}
			}
		}

		return ins;
	}

	public long getCurrentTime()
	{
		return System.currentTimeMillis();
	}

	/**
	 * Returns the active network's ConnectivityManager.TYPE_* value, or null when the connectivity
	 * service is missing or no network is active, so callers must null-check before unboxing.
	 */
	public Integer getNetworkType()
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) (ctx)
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null)
		{
			Log.w("DownloadManager", "couldn't get connectivity manager");
			return null;
		}

		NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();
		if (activeInfo == null)
		{
			Log.v("DownloadManager", "network is not available");
			return null;
		}
		return activeInfo.getType();
	}

	/**
	 * True only when the active network is mobile and the telephony service reports roaming; Wi-Fi
	 * or no active network yields false.
	 */
	public boolean isRoaming()
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) (ctx)
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null)
		{
			Log.w("DownloadManager", "couldn't get connectivity manager");
			return false;
		}

		NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();
		if (activeInfo != null && activeInfo.getType() == ConnectivityManager.TYPE_MOBILE)
		{
			TelephonyManager tm = (TelephonyManager) (ctx).getSystemService(Context.TELEPHONY_SERVICE);
			if (tm.isNetworkRoaming())
			{
				Log.v("DownloadManager", "network is roaming");
				return true;
			}
		}
		return false;
	}

	/**
	 * 2^31 bytes, i.e. 2 GiB.
	 */
	public Long getMaxFileSize()
	{
		return 2147483648L;
	}

	/**
	 * 2^30 bytes, i.e. 1 GiB, half the maximum.
	 */
	public Long getRecommendedFileSize()
	{
		return 1073741824L;
	}

	/**
	 * Throws NameNotFoundException when no installed package has that name, rather than returning
	 * false.
	 */
	public boolean isUidOfPackage(int uid, String packageName) throws PackageManager.NameNotFoundException
	{
		return ctx.getPackageManager().getApplicationInfo(packageName, 0).uid == uid;
	}

	// notification
	public void showNotification(int id, Notification notification)
	{
		notificationManager.notify(id, notification);
	}

	public void cancelNotification(int id)
	{
		notificationManager.cancel(id);
	}

	public void onDownloadProgress(DownloadInfo info)
	{
		if (info != null)
		{
			// visibility 0: the download is shown in the notification bar
			if (info.visibility == 0)
			{
				// The long _id is narrowed to int, and every event for one download uses that same
				// id, so each new notification replaces the previous one.
				showNotification((int) info._id, notificationBuilder.buildProgressNotification(info));
			}

			// Listeners are called on the caller's thread; adding or removing a listener during
			// this loop does not affect the current iteration.
			for (DownloadStatusListener listener : listeners)
			{
				listener.onProgress(info);
			}
		}
	}

	public void onDownloadStarted(DownloadInfo info)
	{
		if (info != null)
		{
			if (info.visibility == 0)
			{
				showNotification((int) info._id, notificationBuilder.buildStatusNotification(info));
			}

			for (DownloadStatusListener listener : listeners)
			{
				listener.onStarted(info);
			}
		}

	}

	public void onDownloadPaused(DownloadInfo info)
	{
		if (info != null)
		{
			if (info.visibility == 0)
			{
				showNotification((int) info._id, notificationBuilder.buildStatusNotification(info));
			}

			for (DownloadStatusListener listener : listeners)
			{
				listener.onPaused(info);
			}
		}
	}

	public void onDownloadCompleted(DownloadInfo info)
	{
		if (info != null)
		{
			// With openView set, the notification is removed and a viewer opened whatever the
			// visibility; listeners are told of completion in both branches.
			if (info.openView)
			{
				cancelNotification((int) info._id);
				openDownloadedFile(info);
			} else
			{
				if (info.visibility == 0)
				{
					showNotification((int) info._id, notificationBuilder.buildCompletedNotification(info));
				}
			}

			for (DownloadStatusListener listener : listeners)
			{
				listener.onCompleted(info);
			}
		}
	}

	/**
	 * Opens the file at info._data, typed with info.mimeType. NEW_TASK is needed to start an
	 * activity from a Context that is not an Activity. If no app handles the intent, startActivity
	 * throws ActivityNotFoundException, a RuntimeException, which is logged so the completion path
	 * continues.
	 */
	private void openDownloadedFile(DownloadInfo info)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(info._data)), info.mimeType);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try
		{
			ctx.startActivity(intent);
		} catch (RuntimeException e)
		{
			Log.w("DownloadManager", "couldn't open downloaded file", e);
		}
	}

	public void onDownloadFailed(DownloadInfo info)
	{
		if (info != null)
		{
			if (info.visibility == 0)
			{
				showNotification((int) info._id, notificationBuilder.buildFailedNotification(info));
			}

			for (DownloadStatusListener listener : listeners)
			{
				listener.onFailed(info);
			}
		}

	}

	public void onDownloadCanceled(DownloadInfo info)
	{
		if (info != null)
		{
			if (info.visibility == 0)
			{
				showNotification((int) info._id, notificationBuilder.buildCanceledNotification(info));
			}

			for (DownloadStatusListener listener : listeners)
			{
				listener.onCanceled(info);
			}
		}
	}

	/**
	 * Deletion removes the notification rather than replacing it, and only for downloads shown in
	 * the notification bar.
	 */
	public void onDownloadDeleted(DownloadInfo info)
	{
		if (info != null)
		{
			if (info.visibility == 0)
			{
				cancelNotification((int) info._id);
			}

			for (DownloadStatusListener listener : listeners)
			{
				listener.onDeleted(info);
			}
		}

	}

	/**
	 * A null listener is ignored. A listener added twice is held twice and is then called twice
	 * per event.
	 */
	public void addStatusListener(DownloadStatusListener listener)
	{
		if (listener != null)
		{
			listeners.add(listener);
		}
	}

	public void removeStatusListener(DownloadStatusListener listener)
	{
		if (listener != null && listeners.contains(listener))
		{
			listeners.remove(listener);
		}
	}

	/**
	 * The Thread is used only as a Runnable: the pool calls its run() on a pool thread, and this
	 * method does not start the Thread object itself.
	 */
	public void execute(Thread thread)
	{
		executor.submit(thread);
	}

	public NotificationBuilder getNotificationBuilder()
	{
		return notificationBuilder;
	}

}
