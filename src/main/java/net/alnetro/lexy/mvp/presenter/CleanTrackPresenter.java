/*
 * Loads a robot cleaner's cleaning track and its summary for one device. loadTrackRange fetches
 * the start and end timestamps as real-time values and zips them into a TimeRange. loadTrack then
 * fetches the history records for the order key in that range and decodes each record's
 * "_"-separated entries into 5-byte track points. The points are fitted to the screen and shown at
 * once, then path-planned on the io scheduler and shown again. While the records are parsed, the
 * last record's time starts loadCleanData, which shows area and duration. timeRangeValid remembers
 * whether the stored end time was already at or after the start.
 */
package net.alnetro.lexy.mvp.presenter;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.alnetro.lexy.api.ApiFactory;
import net.alnetro.lexy.bean.CleanData;
import net.alnetro.lexy.bean.RobotCleanerTrackPoint;
import net.alnetro.lexy.event.LinkusSubscriber;
import net.alnetro.lexy.event.RxSchedulers;
import net.alnetro.lexy.path.PathPlanner;
import net.alnetro.lexy.mvp.view.CleanTrackView2;
import net.alnetro.lexy.mvp.base.BasePresenter;
import net.alnetro.lexy.store.DeviceKeys;
import net.alnetro.linkus.helper.codec.ByteCodec;
import net.alnetro.linkus.sdk.LinkusException;
import net.alnetro.linkus.sdk.manager.ManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;

/**
 * 获取清扫轨迹
 * 清扫轨迹实体类: RobotCleanerTrackPoint
 * 历史清扫数据实体类 : CleanData
 */
public class CleanTrackPresenter extends BasePresenter<CleanTrackView2> {
    /**
     * Set by the constructor and returned by getDeviceId; the load methods use the deviceId passed
     * to them instead.
     */
    private String deviceId = null;
    /**
     * Written by the zip function in loadTrackRange; false when the start is later than the stored
     * end, which the code treats as cleaning still in progress.
     */
    private boolean timeRangeValid;
    /**
     * Shared by loadTrack for both steps: fitToScreen, then planPath on the fitted list.
     */
    private PathPlanner dataConverter = new PathPlanner();

    public CleanTrackPresenter(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * 清扫轨迹的时间范围
     */
    private class TimeRange {

        public String deviceId;
        /**
         * Compared against System.currentTimeMillis() / 1000, so both times are in seconds.
         */
        public long startTime;
        public long endTime;
    }


    /**
     * 解析出清扫轨迹点
     */
    public static RobotCleanerTrackPoint parseTrackPoint(byte[] bytes) {
        // Returns null for null input or any length other than 5; callers skip such points.
        RobotCleanerTrackPoint point = null;
        // 共5个字节
        if (bytes != null && bytes.length == 5) {
            point = new RobotCleanerTrackPoint();
            // 第1个字节为索引
            point.index = bytes[0];
            // 第2、3个字节为x
            point.x = (short) ((bytes[1] << 8 & 0xff00) | (bytes[2] & 0xff));
            // 第4、5个字节为y, 按x的计算方式，然后取负值
            point.y = -(short) ((bytes[3] << 8 & 0xff00) | (bytes[4] & 0xff));
        }

        return point;
    }


    /**
     * 获取清扫开始时间戳的observable
     */
    private Observable<Long> getStartTime(final String deviceId) {
        return Observable.create(new Observable.OnSubscribe<Long>() {
            @Override
            public void call(Subscriber<? super Long> subscriber) {
                try {
                    // The value is fetched synchronously inside the observable, so it runs on
                    // whatever scheduler subscribes to it.
                    String startTimeStr = ManagerFactory.getDeviceManager().sendGetRealData(deviceId, DeviceKeys.ROBOT_START_KEY);
                    Log.d("CleanTrackPresenter", "start time:" + startTimeStr);
                    if (TextUtils.isEmpty(startTimeStr)) {
                        // A missing start time falls back to the current time in seconds.
                        long time = System.currentTimeMillis() / 1000;
                        subscriber.onNext(time);
                    } else {
                        JSONObject st = new JSONObject(startTimeStr);
                        // Expects a JSON object with a "time" field; a missing field or bad JSON
                        // throws JSONException, which becomes code -1003.
                        subscriber.onNext(st.getLong("time"));
                    }
                } catch (LinkusException e) {
                    subscriber.onError(e);
                } catch (JSONException e) {
                    subscriber.onError(new LinkusException(-1003));
                }
            }
        });
    }

    /**
     * 获取清扫结束时间戳的observable
     */
    private Observable<Long> getEndTime(final String deviceId) {
        return Observable.create(new Observable.OnSubscribe<Long>() {
            @Override
            public void call(Subscriber<? super Long> subscriber) {
                try {
                    String endTimeStr = ManagerFactory.getDeviceManager().sendGetRealData(deviceId, DeviceKeys.ROBOT_END_KEY);
                    Log.d("CleanTrackPresenter", "end time:" + endTimeStr);
                    if (TextUtils.isEmpty(endTimeStr)) {
                        // A missing end time becomes 0, which is below any real start, so the
                        // range is treated as still in progress.
                        subscriber.onNext(0L);
                    } else {
                        JSONObject st = new JSONObject(endTimeStr);
                        subscriber.onNext(st.getLong("time"));
                    }
                } catch (LinkusException e) {
                    subscriber.onError(e);
                } catch (JSONException e) {
                    subscriber.onError(new LinkusException(-1003));
                }
            }
        });
    }

    /**
     * 开始时间和结束时间的合并
     */
    public void loadTrackRange(final String deviceId, final boolean reportErrors) {
        // zip waits for one value from each source; if either query fails, the combined chain
        // fails and no track is loaded.
        addSubscription(Observable.zip(getStartTime(deviceId), getEndTime(deviceId), new Func2<Long, Long, TimeRange>() {

            @Override
            public TimeRange call(Long startTime, Long endTime) {
                TimeRange range = new TimeRange();
                range.startTime = startTime;
                range.endTime = endTime;
                range.deviceId = deviceId;
                //如果在清扫阶段startTime>endTime，则endTime修改为当前时间
                if (range.startTime > range.endTime) {
                    range.endTime = System.currentTimeMillis() / 1000;
                    timeRangeValid = false;
                } else {
                    timeRangeValid = true;
                }
                return range;
            }

        }).compose(RxSchedulers.<TimeRange>ioToMainTransformer())
                .subscribe(new LinkusSubscriber<TimeRange>() {
                    @Override
                    public void onValue(TimeRange range) {
                        Log.d("CleanTrackPresenter", "onSuccess:" + range.toString());
                        // The track load starts only after a range has been built, so it always
                        // has both bounds.
                        loadTrack(range, reportErrors);
                    }

                    @Override
                    public void onLinkusError(LinkusException error) {
                        // The base class always receives the error; the view is told only when
                        // reportErrors is set.
                        super.onLinkusError(error);
                        if (reportErrors) {
                            view.onError(error);
                        }
                    }
                }));


    }

    /**
     * 在后台获取并解析清扫轨迹
     */
    private Observable<List<RobotCleanerTrackPoint>> subscribeInBackground(final TimeRange range) {
        // Flattens all history records in the range into one ordered point list.
        return Observable.create(new Observable.OnSubscribe<List<RobotCleanerTrackPoint>>() {
            @Override
            public void call(Subscriber<? super List<RobotCleanerTrackPoint>> subscriber) {
                try {
                    Map<String, JSONArray> trackRet = ApiFactory.getDeviceApi()
                            .fetchHistory(range.deviceId,
                                    range.startTime, range.endTime, new String[]{DeviceKeys.ROBOT_ORDER_KEY});
                    List<RobotCleanerTrackPoint> points = new ArrayList<>();
                    // A null map or a missing key gives an empty list, not an error.
                    if (trackRet != null && trackRet.containsKey(DeviceKeys.ROBOT_ORDER_KEY)) {
                        JSONArray trackArray = (JSONArray) trackRet.get(DeviceKeys.ROBOT_ORDER_KEY);
                        // An empty or null array returns the empty list at once, so loadCleanData
                        // is never started in that case.
                        if (trackArray == null || trackArray.length() == 0) {
                            subscriber.onNext(points);
                            return;
                        }
                        for (int i = 0; i < trackArray.length(); i++) {
                            // The time of the last record is used as the end of the summary;
                            // loadCleanData starts its own subscription from this background work.
                            if (i == trackArray.length() - 1) {
                                long endTime = trackArray.getJSONObject(i).getLong("time");
                                loadCleanData(range.deviceId, range.startTime, endTime);
                            }
                            // Each record's "value" is itself a JSON string whose inner "value"
                            // field holds the encoded points joined by "_".
                            String value = trackArray.getJSONObject(i).getString("value");
                            JSONObject jsonObject = new JSONObject(value);
                            String valueString = jsonObject.getString("value");
                            String[] valueArray = valueString.split("_");
                            if (valueArray == null || valueArray.length == 0) {
                                continue;
                            }
                            for (int j = 0; j < valueArray.length; j++) {
                                String pointString = valueArray[j];
                                // parseTrackPoint returns null for anything not exactly 5 bytes,
                                // and such points are skipped.
                                RobotCleanerTrackPoint point = parseTrackPoint(ByteCodec.decode(pointString));
                                if (point == null) {
                                    continue;
                                }
                                // 每组轨迹中的第一个为起点，最后一个为终点
                                if (j == 0) {
                                    point.type = RobotCleanerTrackPoint.Type.START;
                                }
                                if (j == valueArray.length - 1) {
                                    point.type = RobotCleanerTrackPoint.Type.END;
                                }
                                points.add(point);
                            }
                        }
                        // One list is emitted with the points of every record in order.
                        subscriber.onNext(points);
                    } else {
                        subscriber.onNext(points);
                    }

                } catch (LinkusException e) {
                    subscriber.onError(e);
                } catch (JSONException e) {
                    // JSON errors are reported as code -1003, as in the timestamp queries.
                    subscriber.onError(new LinkusException(-1003));
                }

            }
        });
    }

    /**
     * 获取清扫轨迹的数据
     */
    public void loadTrack(TimeRange range, final boolean reportErrors) {
        // Pipeline: fetch and decode, fit to screen, show the fitted points on the main thread,
        // plan the path on io, then show the final result on the main thread.
        addSubscription(Observable.just(range)
                .flatMap(new Func1<TimeRange, Observable<List<RobotCleanerTrackPoint>>>() {
                    @Override
                    public Observable<List<RobotCleanerTrackPoint>> call(TimeRange range) {
                        return subscribeInBackground(range);
                    }
                })
                .map(new Func1<List<RobotCleanerTrackPoint>, List<RobotCleanerTrackPoint>>() {
                    @Override
                    public List<RobotCleanerTrackPoint> call(List<RobotCleanerTrackPoint> points) {
                        Log.i("CleanTrackPresenter", "原始数据：" + (points == null ? 0 : points.size()));
                        // The raw list may be empty here, since an empty fetch is not treated as
                        // an error.
                        return dataConverter.fitToScreen(points);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Action1<List<RobotCleanerTrackPoint>>() {
                    @Override
                    public void call(List<RobotCleanerTrackPoint> robotCleanerTrackPoints) {
                        Log.i("CleanTrackPresenter", "线路图的数据：" + (robotCleanerTrackPoints == null ? 0 : robotCleanerTrackPoints.size()));
                        // The fitted points are shown before path planning finishes, so the user
                        // sees the track early.
                        view.appendTrackPoints(robotCleanerTrackPoints);
                    }
                })
                .observeOn(rx.schedulers.Schedulers.io())
                .map(new Func1<List<RobotCleanerTrackPoint>, List<RobotCleanerTrackPoint>>() {
                    @Override
                    public List<RobotCleanerTrackPoint> call(List<RobotCleanerTrackPoint> points) {
                        return dataConverter.planPath(points);
                    }
                })
                .compose(RxSchedulers.<List<RobotCleanerTrackPoint>>ioToMainTransformer())
                .subscribe(new LinkusSubscriber<List<RobotCleanerTrackPoint>>() {
                    @Override
                    public void onStart() {
                        // The empty tip is shown before any data arrives; onValue replaces it.
                        view.showEmptyTip();
                    }

                    @Override
                    public void onValue(List<RobotCleanerTrackPoint> points) {
                        Log.i("CleanTrackPresenter", "轮廓数据：" + (points == null ? 0 : points.size()));
                        // With no planned points, the summary is reset to an empty CleanData, and
                        // the "暂无轨迹" message appears only when reportErrors is set;
                        // showTrackPoints is still called with that list.
                        if (points == null || points.size() == 0) {
                            if (reportErrors) {
                                view.showError("暂无轨迹");
                            }
                            view.showCleanSummary(new CleanData());
                        }
                        view.showTrackPoints(points);
                    }

                    @Override
                    public void onLinkusError(LinkusException error) {
                        if (reportErrors) {
                            view.onError(error);
                        }
                        // showTrackError is always called, whatever reportErrors is.
                        view.showTrackError(error);
                    }


                }));


    }

    /**
     * 构造清扫数据
     */
    public void loadCleanData(final String deviceId, final long startTime, final long endTime) {
        // Reads area and duration as real-time values for the summary card.
        addSubscription(Observable.create(new Observable.OnSubscribe<CleanData>() {
            @Override
            public void call(Subscriber<? super CleanData> subscriber) {
                try {
                    if (!subscriber.isUnsubscribed()) {
                        HashMap<String, String> result = ManagerFactory.getDeviceManager().sendGetRealDatas(deviceId, DeviceKeys.ROBOT_AREA_KEY, DeviceKeys.ROBOT_TIME_KEY);
                        //设置查询到的值
                        CleanData cleanData = new CleanData();
                        // A null result leaves CleanData with its default fields.
                        if (result != null) {
                            if (result.containsKey(DeviceKeys.ROBOT_AREA_KEY)) {
                                cleanData.area = result.get(DeviceKeys.ROBOT_AREA_KEY);
                            }
                            if (result.containsKey(DeviceKeys.ROBOT_TIME_KEY)) {
                                cleanData.time = result.get(DeviceKeys.ROBOT_TIME_KEY);
                            } else {
                                // With no duration value, the span is used instead: start 1000 and
                                // end 1600 give "600".
                                cleanData.time = String.valueOf(endTime - startTime);
                            }

                        }
                        subscriber.onNext(cleanData);
                        subscriber.onCompleted();
                    }
                } catch (LinkusException e) {
                    subscriber.onError(e);
                }
            }
        }).compose(RxSchedulers.<CleanData>ioToMainTransformer()).subscribe(new LinkusSubscriber<CleanData>() {
            @Override
            public void onValue(CleanData cleanData) {
                view.showCleanSummary(cleanData);
            }

            @Override
            public void onLinkusError(LinkusException error) {
                // Summary errors always reach the view, unlike the track errors controlled by
                // reportErrors.
                view.onError(error);
            }
        }));


    }


    /**
     * Reflects the most recent range built by loadTrackRange; it is false before the first one.
     */
    public boolean isTimeRangeValid() {
        return timeRangeValid;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
