/*
 * Delivers a LinkusException to every registered ErrorListener inside one task submitted to
 * TaskEngine.
 */
package net.alnetro.linkus.sdk.listener.util;

import net.alnetro.linkus.sdk.LinkusException;
import net.alnetro.linkus.sdk.TaskEngine;
import net.alnetro.linkus.sdk.listener.ErrorListener;

public class ErrorListenerList extends ListenerList<ErrorListener> {

	private static final long serialVersionUID = 588429556931739331L;

	/**
	 * 异常回调<br>
	 * 异常统一在工作线程中回调
	 * 
	 * @param exp Exception
	 */
	public synchronized void notfiyOnError(final LinkusException exp) {
		TaskEngine.getInstance().submit(new Runnable() {

			@Override
			public void run() {
				try {
					// The list is read when the task runs; a listener that throws ends the loop,
					// so later listeners miss this error.
					for (int i = 0; i < size(); i++) {
						ErrorListener listener = get(i);
						listener.onError(exp);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

}
