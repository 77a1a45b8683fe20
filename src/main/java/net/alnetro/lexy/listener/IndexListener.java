/*
 * Callback that hands a selected integer index to its implementer.
 */
package net.alnetro.lexy.listener;

public interface IndexListener {
	public void onIndexSelected(int index);
}
