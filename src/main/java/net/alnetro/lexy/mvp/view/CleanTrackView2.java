/*
 * Cleaning-history screen contract: shows a cleaning summary and a full list of track points,
 * appends further points to that list, and reports track load errors.
 */
package net.alnetro.lexy.mvp.view;

import java.util.List;

import net.alnetro.lexy.bean.CleanData;
import net.alnetro.lexy.bean.RobotCleanerTrackPoint;
import net.alnetro.lexy.mvp.base.BaseView;
import net.alnetro.linkus.sdk.LinkusException;

/**
 * MVP View contract for robot cleaner track related data.
 */
public interface CleanTrackView2 extends BaseView {
    void showCleanSummary(CleanData summary);
    void showTrackPoints(List<RobotCleanerTrackPoint> points);
    void appendTrackPoints(List<RobotCleanerTrackPoint> morePoints);
    void showTrackError(LinkusException e);
}
