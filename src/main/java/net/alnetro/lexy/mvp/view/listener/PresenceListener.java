/*
 * Single callback, given the roster entry whose presence has just changed.
 */
package net.alnetro.lexy.mvp.view.listener;

import net.alnetro.lexy.bean.RosterItemDB;

public interface PresenceListener {
    void onPresenceChanged(RosterItemDB item);
}
