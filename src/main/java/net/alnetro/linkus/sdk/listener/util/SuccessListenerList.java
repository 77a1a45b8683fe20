/*
 * Passes a result to every registered SuccessListener in one task submitted to TaskEngine; a
 * listener that throws stops delivery to those after it.
 */
package net.alnetro.linkus.sdk.listener.util;

import net.alnetro.linkus.sdk.TaskEngine;
import net.alnetro.linkus.sdk.listener.SuccessListener;

public class SuccessListenerList<T> extends ListenerList<SuccessListener<T>> {

	private static final long serialVersionUID = 1119203140774060247L;

	public synchronized void notfiyOnSuccess(final T t) {
		TaskEngine.getInstance().submit(new Runnable() {

			@Override
			public void run() {
				try {
					// size() and get(i) are read when the task runs, so listeners registered after
					// the call still count.
					for (int i = 0; i < size(); i++) {
						SuccessListener<T> listener = get(i);
						listener.onSuccess(t);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

}
