/*
 * Keeps each download as a provider row whose status column is the source of truth. enqueue
 * inserts a PENDING row and starts a DownloadThread. The thread claims the row as RUNNING, streams
 * the body to disk, and finish moves it to a final state. Every status change goes through
 * moveStatus, a conditional update that only succeeds from expected states, so when pause, remove
 * and a running thread race, only one of them changes the row. workers maps each row id to its
 * live thread, so pause and remove can cut its HTTP call and query can add the in-memory speed.
 */
package net.alnetro.linkus.helper.download;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.alnetro.linkus.helper.FileUtils;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * The app's downloads (update APK, skin zips): rows kept by DownloadProvider, transfers over HTTP
 * on DownloadManager2's workers, resumed with a Range request after a pause, checked against the
 * MD5 the request gives. Status changes go to the DownloadStatusListeners (and, for visible
 * downloads, the notification bar) through DownloadManager2.
 */
public class DownloadManager
{
	/**
	 * Status categories, as getStatusCategory gives them
	 */
	public static final int			STATUS_PENDING		= 1;
	/**
	 * Each category is a separate bit (1, 2, 4, 8, 16), so categories can be combined into a mask.
	 */
	public static final int			STATUS_RUNNING		= 2;
	public static final int			STATUS_PAUSED		= 4;
	public static final int			STATUS_SUCCESSFUL	= 8;
	public static final int			STATUS_FAILED		= 16;

	/**
	 * Set by init and null before init runs.
	 */
	private static DownloadManager	instance;

	private final Context			ctx;
	private final ContentResolver	resolver;
	private final DownloadManager2	system;
	private final OkHttpClient		httpClient			= new OkHttpClient();
	/**
	 * One entry per download whose thread is queued or running. The thread removes its own entry
	 * when it ends.
	 */
	private final Map<Long, DownloadThread>	workers		= new ConcurrentHashMap<Long, DownloadThread>();
	/**
	 * A CopyOnWriteArrayList lets the mark methods iterate while callbacks are added or removed on
	 * other threads.
	 */
	private final List<DownloadCallback>	callbacks	= new CopyOnWriteArrayList<DownloadCallback>();

	public static class Request
	{
		/**
		 * The only required setting. The others stay null or false unless set.
		 */
		private final Uri	source;
		private Uri			destination;
		private String		title;
		private String		description;
		private String		mimeType;
		private String		checksum;
		private boolean		notificationVisible;
		private boolean		overwrite;

		public Request(Uri source)
		{
			this.source = source;
		}

		/**
		 * Folder the file goes into; the name is the last segment of the source's path.
		 */
		public Request setDestinationUri(Uri dirUri)
		{
			this.destination = dirUri;
			return this;
		}

		public Request setTitle(String title)
		{
			this.title = title;
			return this;
		}

		public Request setDescription(String description)
		{
			this.description = description;
			return this;
		}

		public Request setMimeType(String mimeType)
		{
			this.mimeType = mimeType;
			return this;
		}

		/**
		 * MD5 (hex) of the whole file; a finished file that differs counts as failed.
		 */
		public Request setChecksum(String md5)
		{
			this.checksum = md5;
			return this;
		}

		public Request setNotificationVisible(boolean visible)
		{
			this.notificationVisible = visible;
			return this;
		}

		/**
		 * Replace a file of the same name; otherwise such a file makes the download fail.
		 */
		public Request setOverwrite(boolean overwrite)
		{
			this.overwrite = overwrite;
			return this;
		}
	}

	/**
	 * ctx is held for the manager's lifetime, so the application context fits here rather than an
	 * activity.
	 */
	private DownloadManager(Context ctx)
	{
		this.ctx = ctx;
		this.resolver = ctx.getContentResolver();
		this.system = new DownloadManager2(ctx);
	}

	/**
	 * Called once when the application starts, before getInstance. Transfers that the last process
	 * left unfinished start again.
	 */
	public static synchronized void init(Context ctx)
	{
		final DownloadManager manager = new DownloadManager(ctx);
		// instance is assigned before the scan is queued, so getInstance already works while old
		// downloads restart.
		instance = manager;
		manager.system.execute(new Thread()
		{
			@Override
			public void run()
			{
				manager.restartUnfinished();
			}
		});
	}

	public static DownloadManager getInstance()
	{
		return instance;
	}

	public static int getStatusCategory(int status)
	{
		switch (status)
		{
		case DownloadStatus.STATUS_PENDING:
			return STATUS_PENDING;
		case DownloadStatus.STATUS_RUNNING:
			return STATUS_RUNNING;
		case DownloadStatus.STATUS_PAUSED_BY_APP:
		case DownloadStatus.STATUS_WAITING_FOR_NETWORK:
			return STATUS_PAUSED;
		default:
			// Every other status is final. DownloadsContract.isSuccess picks out success, and
			// everything else falls into FAILED, HTTP errors and cancellation included.
			return DownloadsContract.isSuccess(status) ? STATUS_SUCCESSFUL : STATUS_FAILED;
		}
	}

	private Uri rowUri(long id)
	{
		// Row Uri of the form myDownloadsUri/<id>, which every update, query and delete here
		// targets.
		return ContentUris.withAppendedId(DownloadsContract.myDownloadsUri, id);
	}

	public long enqueue(Request request)
	{
		DownloadInfo info = new DownloadInfo();
		info.uri = request.source.toString();
		// Without a destination the app's download folder is used. Either way only the Uri's path
		// is kept, as an absolute folder path.
		Uri destination = request.destination != null ? request.destination : FileUtils.getDownloadDirUri(ctx);
		info.destination = new File(destination.getPath()).getAbsolutePath();
		info.title = request.title;
		info.description = request.description;
		info.mimeType = request.mimeType;
		info.checksum = request.checksum;
		info.overwrite = request.overwrite;
		// 0 shows the download in the notification bar and 2 hides it, matching
		// DownloadInfo.visibility.
		info.visibility = request.notificationVisible ? 0 : 2;
		info.status = DownloadStatus.STATUS_PENDING;
		// The row must exist before start, because the thread reads everything back through query.
		info._id = ContentUris.parseId(resolver.insert(DownloadsContract.myDownloadsUri, info.toContentValues()));
		// Listeners hear onAdded and onQueued before the worker is even queued, so they always
		// come ahead of any started or progress report.
		for (DownloadStatusListener listener : system.listeners)
		{
			listener.onAdded(info);
			listener.onQueued(info);
		}
		start(info._id);
		return info._id;
	}

	/**
	 * Null when there is no such download.
	 */
	public DownloadInfo query(long id)
	{
		// A null projection reads all columns, which fromCursor needs.
		Cursor cursor = resolver.query(rowUri(id), null, null, null, null);
		if (cursor == null)
		{
			return null;
		}
		try
		{
			if (!cursor.moveToFirst())
			{
				return null;
			}
			DownloadInfo info = DownloadInfo.fromCursor(cursor);
			// Speed is never stored in the row, so it is copied from the live thread. A queued or
			// finished download reports 0.
			DownloadThread worker = workers.get(id);
			if (worker != null && worker.info != null)
			{
				info.speed = worker.info.speed;
			}
			return info;
		} finally
		{
			cursor.close();
		}
	}

	/**
	 * Sets the status of the row if it now has one of the given ones; false if it had none of them.
	 */
	private boolean moveStatus(long id, int status, int... from)
	{
		// Builds "status IN (?,?)" with one placeholder per allowed state: from PENDING and
		// RUNNING gives two args. The update works as a compare-and-set, touching the row only if
		// its status is still one of them.
		StringBuilder where = new StringBuilder(DownloadsContract.COLUMN_STATUS + " IN (");
		String[] args = new String[from.length];
		for (int i = 0; i < from.length; i++)
		{
			where.append(i == 0 ? "?" : ",?");
			args[i] = String.valueOf(from[i]);
		}
		ContentValues values = new ContentValues();
		values.put(DownloadsContract.COLUMN_STATUS, status);
		return resolver.update(rowUri(id), values, where.append(")").toString(), args) > 0;
	}

	private void start(long id)
	{
		// A new thread replaces any entry under the same id. The old thread's remove(id, this)
		// then fails and leaves the new entry alone.
		DownloadThread worker = new DownloadThread(id);
		workers.put(id, worker);
		system.execute(worker);
	}

	private void restartUnfinished()
	{
		// Only PENDING and RUNNING rows are picked up. A RUNNING row left by an earlier process is
		// put back to PENDING so its new thread can claim it.
		Cursor cursor = resolver.query(DownloadsContract.myDownloadsUri, new String[] { DownloadsContract._ID },
				DownloadsContract.COLUMN_STATUS + " IN (?,?)", new String[] { String.valueOf(DownloadStatus.STATUS_PENDING),
						String.valueOf(DownloadStatus.STATUS_RUNNING) }, null);
		if (cursor == null)
		{
			return;
		}
		try
		{
			while (cursor.moveToNext())
			{
				long id = cursor.getLong(0);
				// A download that already has a thread in this process is skipped.
				if (!workers.containsKey(id)
						&& moveStatus(id, DownloadStatus.STATUS_PENDING, DownloadStatus.STATUS_PENDING, DownloadStatus.STATUS_RUNNING))
				{
					start(id);
				}
			}
		} finally
		{
			cursor.close();
		}
	}

	public void pause(long[] ids)
	{
		for (long id : ids)
		{
			DownloadThread worker = workers.get(id);
			if (worker != null)
			{
				// Cancelling sets the thread's flag and aborts its HTTP call. A thread still
				// waiting for a worker then never claims the row.
				worker.cancel();
			}
			// Only a pending or running row is paused and reported. A finished or already paused
			// row is left as it is.
			if (moveStatus(id, DownloadStatus.STATUS_PAUSED_BY_APP, DownloadStatus.STATUS_PENDING, DownloadStatus.STATUS_RUNNING))
			{
				system.onDownloadPaused(query(id));
			}
		}
	}

	public void resume(long[] ids)
	{
		for (long id : ids)
		{
			// Both a user pause and a lost connection can be resumed. The row returns to PENDING
			// so the new thread's claim succeeds, and the file length kept on disk makes it send a
			// Range request.
			if (moveStatus(id, DownloadStatus.STATUS_PENDING, DownloadStatus.STATUS_PAUSED_BY_APP,
					DownloadStatus.STATUS_WAITING_FOR_NETWORK))
			{
				start(id);
			}
		}
	}

	/**
	 * Starts a failed download again from the beginning.
	 */
	public void retry(long id)
	{
		DownloadInfo info = query(id);
		if (info == null || getStatusCategory(info.status) != STATUS_FAILED)
		{
			return;
		}
		// The file is deleted and progress reset, so the next transfer picks its file again and
		// starts at byte 0 with no Range header.
		if (info._data != null)
		{
			new File(info._data).delete();
		}
		ContentValues values = new ContentValues();
		values.putNull(DownloadsContract.COLUMN_DATA);
		values.put(DownloadsContract.COLUMN_CURRENT_BYTES, 0);
		values.put(DownloadsContract.COLUMN_TOTAL_BYTES, -1);
		values.put(DownloadsContract.COLUMN_STATUS, DownloadStatus.STATUS_PENDING);
		resolver.update(rowUri(id), values, null, null);
		// Unlike pause and resume, the status here is set without a state check, after the FAILED
		// test above.
		start(id);
	}

	/**
	 * Stops the downloads and deletes their files and rows.
	 */
	public void remove(long[] ids)
	{
		for (long id : ids)
		{
			// The entry is taken out here rather than by the thread, so nothing stays mapped to a
			// deleted row.
			DownloadThread worker = workers.remove(id);
			if (worker != null)
			{
				worker.cancel();
			}
			DownloadInfo info = query(id);
			if (info == null)
			{
				continue;
			}
			if (info._data != null)
			{
				new File(info._data).delete();
			}
			resolver.delete(rowUri(id), null, null);
			// A finished download is reported as deleted. Anything else is reported as canceled,
			// with CANCELED set only on this copy because the row is already gone.
			if (getStatusCategory(info.status) == STATUS_SUCCESSFUL)
			{
				system.onDownloadDeleted(info);
			} else
			{
				info.status = DownloadStatus.STATUS_CANCELED;
				system.onDownloadCanceled(info);
			}
			for (DownloadStatusListener listener : system.listeners)
			{
				listener.onRemoved(info);
			}
		}
	}

	/**
	 * Listeners are kept by DownloadManager2. enqueue and remove call them directly, and transfers
	 * reach them through system.
	 */
	public void addListener(DownloadStatusListener listener)
	{
		system.addStatusListener(listener);
	}

	public void removeListener(DownloadStatusListener listener)
	{
		system.removeStatusListener(listener);
	}

	/**
	 * register and unregister do the same as addListener and removeListener.
	 */
	public void register(DownloadStatusListener listener)
	{
		addListener(listener);
	}

	public void unregister(DownloadStatusListener listener)
	{
		removeListener(listener);
	}

	/**
	 * Callbacks of the install step that follows a download (unpacking a skin...).
	 */
	public void addCallback(DownloadCallback callback)
	{
		// Null callbacks are dropped, so the mark methods never call one.
		if (callback != null)
		{
			callbacks.add(callback);
		}
	}

	public void removeCallback(DownloadCallback callback)
	{
		callbacks.remove(callback);
	}

	/**
	 * markInstalling, markInstalled and markFailed tell every DownloadCallback about the step
	 * after the download. The task object is passed through untouched.
	 */
	public void markInstalling(Object task)
	{
		for (DownloadCallback callback : callbacks)
		{
			callback.onStart(task);
		}
	}

	public void markInstalled(Object task)
	{
		for (DownloadCallback callback : callbacks)
		{
			callback.onComplete(task);
		}
	}

	public void markFailed(Object task)
	{
		for (DownloadCallback callback : callbacks)
		{
			callback.onError(task);
		}
	}

	/**
	 * One transfer. Run as a Runnable by DownloadManager2's executor.
	 */
	private class DownloadThread extends Thread
	{
		private final long		id;
		private volatile boolean	canceled;
		private volatile Call	call;
		/**
		 * Set once the row is claimed. query reads it from other threads to get the speed, hence
		 * volatile.
		 */
		volatile DownloadInfo	info;

		DownloadThread(long id)
		{
			this.id = id;
		}

		/**
		 * Stops the transfer; the caller sets the row's new status.
		 */
		void cancel()
		{
			// The flag is written before call is read, and transfer checks the flag after
			// publishing call. So either this aborts the call or transfer returns before executing
			// it.
			canceled = true;
			Call running = call;
			if (running != null)
			{
				running.cancel();
			}
		}

		@Override
		public void run()
		{
			try
			{
				// a download paused or removed while it waited for a worker does not start
				if (!canceled && moveStatus(id, DownloadStatus.STATUS_RUNNING, DownloadStatus.STATUS_PENDING))
				{
					// Read after the claim, so info carries any path and byte count from an
					// earlier attempt.
					info = query(id);
					if (info != null)
					{
						transfer(info);
					}
				}
			} finally
			{
				// remove(id, this) drops the entry only if it still maps to this thread, so a
				// newer thread for the same id, started by resume or retry, keeps its place.
				workers.remove(id, this);
			}
		}

		private void transfer(DownloadInfo info)
		{
			system.onDownloadStarted(info);
			File file;
			// A null path means a first attempt or one after retry. The file is chosen now and
			// saved at once, so a later resume reuses it.
			if (info._data == null)
			{
				File dir = new File(info.destination);
				dir.mkdirs();
				String name = Uri.parse(info.uri).getLastPathSegment();
				file = new File(dir, name == null || name.length() == 0 ? "download-" + id : name);
				if (file.exists())
				{
					if (!info.overwrite)
					{
						finish(info, DownloadStatus.STATUS_FILE_ALREADY_EXISTS_ERROR);
						return;
					}
					file.delete();
				}
				info._data = file.getAbsolutePath();
				info.currentBytes = 0;
				saveProgress(info);
			} else
			{
				file = new File(info._data);
			}

			// The bytes already on disk decide the start: with 3000 bytes kept, the request asks
			// for bytes=3000-.
			long start = file.exists() ? file.length() : 0;
			okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(info.uri);
			if (start > 0)
			{
				builder.header("Range", "bytes=" + start + "-");
			}
			Response response = null;
			OutputStream out = null;
			try
			{
				call = httpClient.newCall(builder.build());
				if (canceled)
				{
					return;
				}
				response = call.execute();
				int code = response.code();
				// A 206 is accepted only when a range was asked for, and a 200 always. A 4xx or
				// 5xx code becomes the row status itself; any other code, such as 304, becomes
				// UNHANDLED_HTTP_CODE.
				if (code != 200 && !(code == 206 && start > 0))
				{
					finish(info, code >= 400 && code < 600 ? code : DownloadStatus.STATUS_UNHANDLED_HTTP_CODE);
					return;
				}
				// A 200 means the server sent the whole file, so writing restarts at byte 0 and
				// the file is truncated below.
				if (code == 200)
				{
					start = 0;
				}
				long length = response.body().contentLength();
				// The body length counts only what is sent, so the start is added: 3000 kept plus
				// 7000 sent gives 10000. An unknown length stays -1.
				info.totalBytes = length < 0 ? -1 : start + length;
				info.currentBytes = start;
				try
				{
					// Appends when resuming and truncates otherwise. An open failure ends the
					// download as a file error.
					out = new FileOutputStream(file, start > 0);
				} catch (IOException e)
				{
					finish(info, DownloadStatus.STATUS_FILE_ERROR);
					return;
				}
				InputStream in = response.body().byteStream();
				byte[] buf = new byte[8192];
				long lastTime = System.currentTimeMillis();
				long lastBytes = start;
				int len;
				while ((len = in.read(buf)) != -1)
				{
					out.write(buf, 0, len);
					info.currentBytes += len;
					long now = System.currentTimeMillis();
					// Progress is saved and reported at most every 500 ms. Speed is bytes since
					// the last report over the elapsed time: 400000 bytes in 800 ms gives 500000
					// bytes per second.
					if (now - lastTime >= 500)
					{
						info.speed = (info.currentBytes - lastBytes) * 1000 / (now - lastTime);
						lastTime = now;
						lastBytes = info.currentBytes;
						saveProgress(info);
						system.onDownloadProgress(info);
					}
				}
				// Closed and cleared before the checksum so the whole file is on disk and the
				// finally block does not close it again.
				out.close();
				out = null;
				info.speed = 0;
				saveProgress(info);
				// The hash covers the whole file, resumed parts included, and hex case is ignored.
				// On a mismatch the file is deleted, but _data still names it.
				if (info.checksum != null && info.checksum.length() > 0
						&& !info.checksum.equalsIgnoreCase(FileMd5.computeMd5(info._data)))
				{
					file.delete();
					finish(info, DownloadStatus.STATUS_FILE_ERROR);
					return;
				}
				finish(info, DownloadStatus.STATUS_SUCCESS);
			} catch (Exception e)
			{
				// the connection broke off (or a pause/remove cut it): what arrived stays for a resume
				if (!canceled)
				{
					// Only a thread that was not cancelled parks the row as WAITING_FOR_NETWORK
					// with its byte count, so resume continues from there. After a cancel, the
					// pausing or removing caller owns the row.
					info.speed = 0;
					saveProgress(info);
					finish(info, DownloadStatus.STATUS_WAITING_FOR_NETWORK);
				}
			} finally
			{
				if (out != null)
				{
					try
					{
						out.close();
					} catch (IOException e)
					{
					}
				}
				if (response != null)
				{
					// Closing the response releases the connection on every path, early returns
					// included.
					response.close();
				}
			}
		}

		/**
		 * Writes only the path and byte counts, never the status, so it cannot undo a pause or
		 * remove.
		 */
		private void saveProgress(DownloadInfo info)
		{
			ContentValues values = new ContentValues();
			values.put(DownloadsContract.COLUMN_DATA, info._data);
			values.put(DownloadsContract.COLUMN_CURRENT_BYTES, info.currentBytes);
			values.put(DownloadsContract.COLUMN_TOTAL_BYTES, info.totalBytes);
			resolver.update(rowUri(id), values, null, null);
		}

		/**
		 * Ends the transfer with the status, unless a pause or remove came first.
		 */
		private void finish(DownloadInfo info, int status)
		{
			// Only a row still RUNNING is moved, so a pause or remove that changed it first makes
			// this a no-op.
			if (!moveStatus(id, status, DownloadStatus.STATUS_RUNNING))
			{
				return;
			}
			info.status = status;
			if (status == DownloadStatus.STATUS_SUCCESS)
			{
				system.onDownloadCompleted(info);
			} else if (status == DownloadStatus.STATUS_WAITING_FOR_NETWORK)
			{
				if (info.visibility == 0)
				{
					// A visible download keeps a status notification while it waits. The row id,
					// cast to int, is used as the notification id.
					system.showNotification((int) id, system.getNotificationBuilder().buildStatusNotification(info));
				}
				for (DownloadStatusListener listener : system.listeners)
				{
					listener.onResumed(info);
				}
			} else
			{
				// Every other status, HTTP codes and file errors included, is reported through
				// onDownloadFailed.
				system.onDownloadFailed(info);
			}
		}
	}
}
