/*
 * Callback contract through which the download code reports each state change of a DownloadInfo.
 * Five callbacks must be implemented; the rest default to doing nothing, so a listener overrides
 * only the events it needs.
 */
package net.alnetro.linkus.helper.download;

/**
 * Told of each change of a download, on the download's own thread. The callbacks with a default
 * body are only needed by some listeners.
 */
public interface DownloadStatusListener
{
	void onStarted(DownloadInfo info);

	void onProgress(DownloadInfo info);

	void onPaused(DownloadInfo info);

	void onCompleted(DownloadInfo info);

	void onFailed(DownloadInfo info);

	/**
	 * Enqueued, waiting for a free worker.
	 */
	default void onQueued(DownloadInfo info)
	{
	}

	/**
	 * Its row was added (right after enqueue).
	 */
	default void onAdded(DownloadInfo info)
	{
	}

	/**
	 * The connection broke off mid-way: the download stopped and waits to be resumed.
	 */
	default void onResumed(DownloadInfo info)
	{
	}

	/**
	 * Removed, file and row.
	 */
	default void onRemoved(DownloadInfo info)
	{
	}

	/**
	 * Removed before it had finished.
	 */
	default void onCanceled(DownloadInfo info)
	{
	}

	/**
	 * A finished download was removed.
	 */
	default void onDeleted(DownloadInfo info)
	{
	}
}
