/*
 * Copy-on-write list whose add rejects null and entries already present by equals, returning
 * false.
 */
package net.alnetro.linkus.sdk.listener.util;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 监听者基类
 */
public class ListenerList<E> extends CopyOnWriteArrayList<E> {

	private static final long serialVersionUID = 9220479138680964636L;

	@Override
	public synchronized boolean add(E e) {
		if (e == null || contains(e)) {
			return false;
		}
		return super.add(e);
	}

}
