/*
 * Callback for an operation that succeeded, carrying its result.
 */
package net.alnetro.linkus.sdk.listener;

/**
 * 成功回调, 在工作线程中调用
 */
public interface SuccessListener<T> {

	void onSuccess(T t);
}
