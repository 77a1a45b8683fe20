/*
 * Shows a robot cleaner's track and cleaning summary for the device whose id arrives in the
 * "device_lid" extra, and keeps it current by polling. onResume asks the presenter for the track
 * range, and the presenter answers through showTrackPoints, appendTrackPoints and
 * showCleanSummary. Each finished drawing and each track error schedules message 1 five seconds
 * later on RefreshHandler. The handler reloads with false instead of the true passed on resume.
 * The loop runs until onStop removes the pending message and clears the presenter's subscriptions.
 */
package net.alnetro.lexy.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.List;

import net.alnetro.lexy.R;
import net.alnetro.lexy.bean.CleanData;
import net.alnetro.lexy.bean.RobotCleanerTrackPoint;
import net.alnetro.lexy.mvp.base.BasePresenter;
import net.alnetro.lexy.mvp.base.BaseView;
import net.alnetro.lexy.mvp.presenter.CleanTrackPresenter;
import net.alnetro.lexy.mvp.view.CleanTrackView2;
import net.alnetro.lexy.view.CleanTrackView;
import net.alnetro.linkus.sdk.LinkusException;

public class DeviceCleanTrackActivity extends BaseActivity implements CleanTrackView2 {
    private CleanTrackView cleanTrackView;
    private TextView areaView;
    private TextView timeView;
    private DeviceCleanTrackActivity.RefreshHandler refreshHandler;

    @Override
    public BasePresenter createPresenter() {
        return this.initPresenter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_device_clean_track);
        // The presenter is cast to CleanTrackPresenter throughout, so createPresenter must keep
        // returning that type. The handler holds it only through a weak reference.
        this.refreshHandler = new DeviceCleanTrackActivity.RefreshHandler((CleanTrackPresenter)this.presenter);
        this.initToolbar();
        this.initViews();
        // The dialog stays up until the first drawing finishes or onError runs. Cancelling it only
        // dismisses the dialog and does not stop the load.
        this.showLoading(R.string.loading, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((CleanTrackPresenter)this.presenter).loadTrackRange(((CleanTrackPresenter)this.presenter).getDeviceId(), true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dropping the pending message 1 ends the polling loop. Without it, the handler would
        // reload after the screen has stopped.
        this.refreshHandler.removeMessages(1);
        ((CleanTrackPresenter)this.presenter).clearSubscriptions();
    }

    private void initViews() {
        this.cleanTrackView = (CleanTrackView)this.findViewById(R.id.clean_track_view);
        this.areaView = (TextView)this.findViewById(R.id.tv_area);
        this.timeView = (TextView)this.findViewById(R.id.tv_time);
    }

    @Override
    public void initToolbar() {
        super.initToolbar();
        super.showBackButton();
        super.setTitleRes(R.string.devices);
    }

    public CleanTrackPresenter initPresenter() {
        // A missing extra gives null, which is passed to the presenter as is.
        String deviceId = this.getIntent().getStringExtra("device_lid");
        return new CleanTrackPresenter(deviceId);
    }

    @Override
    protected BaseView getView() {
        return this;
    }

    @Override
    public void showTrackPoints(List<RobotCleanerTrackPoint> points) {
        this.cleanTrackView.setOutlinePoints(points);
        // Whether the track counts as finished comes from the presenter's isTimeRangeValid, not
        // from the points themselves.
        this.cleanTrackView.setCleanFinished(((CleanTrackPresenter)this.presenter).isTimeRangeValid());
        this.cleanTrackView.drawTrack(new CleanTrackView.DrawFinishedListener() {
            @Override
            public void onDrawFinished() {
                DeviceCleanTrackActivity.this.dismissLoading();
                // The next poll is scheduled only once drawing completes, so it starts five
                // seconds after the track is on screen.
                DeviceCleanTrackActivity.this.refreshHandler.sendEmptyMessageDelayed(1, 5000L);
            }
        });
    }

    @Override
    public void showTrackError(LinkusException e) {
        // A failed load still schedules a retry, which keeps the loop alive. The loading dialog is
        // left as it is here.
        this.refreshHandler.sendEmptyMessageDelayed(1, 5000L);
    }

    @Override
    public void onError(LinkusException e) {
        super.onError(e);
        this.dismissLoading();
    }

    @Override
    public void appendTrackPoints(List<RobotCleanerTrackPoint> points) {
        this.cleanTrackView.setContentPoints(points);
    }

    @Override
    public void showCleanSummary(CleanData data) {
        this.areaView.setText(data.UIArea());
        this.timeView.setText(data.UITime());
    }

    // Reloads the track when message 1 arrives
    private static class RefreshHandler extends Handler {
        /**
         * The field is static, so every handler instance shares one reference and each new handler
         * overwrites it.
         */
        private static WeakReference<CleanTrackPresenter> presenterRef;

        public RefreshHandler(CleanTrackPresenter presenter) {
            presenterRef = new WeakReference<>(presenter);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what) {
                case 1:
                    // If the presenter has been collected, the message is ignored. Because no new
                    // message is scheduled, polling then ends.
                    CleanTrackPresenter presenter = presenterRef.get();
                    if(presenter != null) {
                        presenter.loadTrackRange(presenter.getDeviceId(), false);
                    }
            }

        }
    }
}
