/*
 * start shows a loading dialog, but only for an Activity that is not finishing. It runs doWork on
 * TaskEngine and posts the result through a main-looper Handler. onResult then closes any dialog
 * on the UI thread. A task object holds a single dialog reference, so a second start before the
 * first result would replace it.
 */
package net.alnetro.linkus.helper.app;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import net.alnetro.linkus.helper.dialog.LoadingDialog;
import net.alnetro.linkus.sdk.TaskEngine;

/**
 * Runs doWork on the task engine while a loading dialog shows, then hands its result to onResult
 * on the UI thread. Overrides of onResult call super.onResult to close the dialog.
 */
public abstract class ProgressTask {
	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LoadingDialog dialog;

	public ProgressTask(Context context) {
		this.context = context;
	}

	public void start() {
		// A plain Context, or an Activity already finishing, gets no dialog, but the work still
		// runs.
		if (context instanceof Activity && !((Activity) context).isFinishing()) {
			dialog = new LoadingDialog(context);
			dialog.show();
		}
		TaskEngine.getInstance().submit(new Runnable() {
			@Override
			public void run() {
				// doWork runs off the UI thread, and its result, null included, is handed over
				// unchanged.
				final Object result = doWork();
				handler.post(new Runnable() {
					@Override
					public void run() {
						onResult(result);
					}
				});
			}
		});
	}

	protected abstract Object doWork();

	protected void onResult(Object result) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		// Cleared so that a later start creates a fresh dialog.
		dialog = null;
	}
}
