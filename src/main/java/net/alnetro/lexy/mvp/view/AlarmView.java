/*
 * Alarm screen contract: show an alarm, report its SDK error, and signal that it was cleared or
 * refreshed.
 */
package net.alnetro.lexy.mvp.view;

import net.alnetro.lexy.bean.AlarmInfo;
import net.alnetro.lexy.mvp.base.BaseView;
import net.alnetro.linkus.sdk.LinkusException;

public interface AlarmView extends BaseView {
    void showAlarm(AlarmInfo alarm);
    void showAlarmError(LinkusException e);
    void onAlarmCleared();
    void onAlarmRefresh();
}
