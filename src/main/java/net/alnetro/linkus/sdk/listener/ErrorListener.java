/*
 * Callback for an operation that failed with a LinkusException.
 */
package net.alnetro.linkus.sdk.listener;

import net.alnetro.linkus.sdk.LinkusException;

/**
 * 异常回调, 在工作线程中调用
 */
public interface ErrorListener {

	void onError(LinkusException e);
}
