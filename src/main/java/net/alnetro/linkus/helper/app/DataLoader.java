/*
 * Runs a subclass's compute on a background thread through the host activity's support
 * LoaderManager and delivers the value to onResult. load calls onBeforeLoad, then initLoader with
 * this object's callbacks. These callbacks create an AsyncLoader that calls back into compute, and
 * when loading finishes they pass the data on. By default the loader is then destroyed, so the
 * next load builds a new one and computes again.
 */
package net.alnetro.linkus.helper.app;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;

public abstract class DataLoader<D> {
	private Context context;
	private LoaderManager loaderManager;
	private int loaderId;
	private boolean destroyOnFinish;
	private Bundle args;

	public DataLoader(AbstractActivity hostActivity) {
		// Takes the loader id from the activity's request-code counter, so each DataLoader made
		// this way gets its own id.
		this(hostActivity, hostActivity.nextRequestCode(), null, true);
	}

	public DataLoader(AbstractActivity hostActivity, int loaderId, Bundle args,
			boolean destroyOnFinish) {
		context = hostActivity.getApplicationContext();
		loaderManager = hostActivity.getSupportLoaderManager();
		this.loaderId = loaderId;
		this.destroyOnFinish = destroyOnFinish;
	}

	public void load() {
		onBeforeLoad();
		try {
			// Per LoaderManager rules, an existing loader with this id is reused instead of
			// created anew. Any exception is printed and swallowed, so the caller gets no result
			// and no error.
			loaderManager.initLoader(loaderId, args, callbacks);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void onBeforeLoad() {
	}

	protected void onResult(D result) {
	}

	protected abstract D compute();

	private LoaderManager.LoaderCallbacks<D> callbacks = new LoaderManager.LoaderCallbacks<D>() {
		@Override
		public Loader<D> onCreateLoader(int arg0, Bundle arg1) {
			return new AsyncLoader<D>(context, DataLoader.this);
		}

		@Override
		public void onLoadFinished(Loader<D> loader, D data) {
			onResult(data);
			// Destroying the loader after delivery means that calling load again recomputes rather
			// than reusing the last data.
			if (destroyOnFinish) {
				try {
					loaderManager.destroyLoader(loaderId);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onLoaderReset(Loader<D> arg0) {
		}
	};

	/**
	 * Static, so it holds the owner only through this explicit field.
	 */
	private static class AsyncLoader<D> extends AsyncTaskLoader<D> {
		private DataLoader<D> owner;

		public AsyncLoader(Context context, DataLoader<D> owner) {
			super(context);
			this.owner = owner;
		}

		@Override
		public D loadInBackground() {
			return owner.compute();
		}

		@Override
		protected void onStartLoading() {
			// Forces a fresh background run on every start instead of returning a cached result.
			forceLoad();
		}

		@Override
		protected void onStopLoading() {
			cancelLoad();
		}

		@Override
		protected void onReset() {
			super.onReset();
			onStopLoading();
		}
	}
}
