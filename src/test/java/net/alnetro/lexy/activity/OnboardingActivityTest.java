/*
 * Adds the spare device by broadcast onboarding: a wrong password must time out and log the
 * timeout code, then the router's password binds the device and opens its fill page, and the
 * password is offered again next time. open navigates to the screen and swaps the presenter's
 * private executor for LooperTimers by reflection, so its timers run as main-looper messages on
 * Robolectric's clock; activate types a password and taps activate. OnboardingDirectActivityTest
 * reuses both helpers.
 */
package net.alnetro.lexy.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Delayed;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.alnetro.cloud.Cloud;
import net.alnetro.lexy.Host;
import net.alnetro.lexy.R;
import net.alnetro.lexy.bean.OnboardingResult;
import net.alnetro.lexy.db.dao.DaoFactory;
import net.alnetro.lexy.mvp.presenter.OnboardingPresenter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J16: a Wi-Fi device added by broadcast onboarding from the Devices tab's "+". */
@RunWith(RobolectricTestRunner.class)
public class OnboardingActivityTest {

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void aWrongPasswordTimesOutThenTheRightOneAddsTheDevice() throws Exception {
        Cloud cloud = Cloud.current();
        // The phone joins the router's Wi-Fi first; the screen shows that SSID in ap_ssid.
        Host.joinWifi(Cloud.ROUTER_SSID, Cloud.ROUTER_BSSID);
        HomeTabActivity home = Host.home();
        final OnboardingActivity screen = open(home);
        assertEquals(Cloud.ROUTER_SSID, ((TextView) screen.findViewById(R.id.ap_ssid)).getText().toString());

        // the device cannot join with a wrong password: the app gives up after its 60 s
        activate(screen, "wrong-pass");
        // The failure shows the direct-config button and the fallback text.
        Host.waitFor(3000, () -> screen.findViewById(R.id.direct_config_btn).getVisibility() == View.VISIBLE);
        assertEquals(screen.getString(R.string.activate_failed_to_direct_onboarding),
                ((TextView) screen.findViewById(R.id.activate_failed_text)).getText().toString());
        Host.waitFor(() -> !cloud.store.onboardingLogs.isEmpty());
        Map<String, Object> log = cloud.store.onboardingLogs.get(0);
        // Read through Number, since the map does not fix the boxed type of the logged code.
        assertEquals((long) OnboardingResult.ERROR_CODE_TIMEOUT, ((Number) log.get("err_code")).longValue());

        // with the router's password the device reports in, is bound, and its profile page opens
        activate(screen, Cloud.ROUTER_PASSWORD);
        DeviceFillActivity fill = Host.next(DeviceFillActivity.class, 250);
        String lid = fill.getIntent().getStringExtra("device_lid");
        assertEquals(cloud.spare.jid, lid);
        assertNotNull(DaoFactory.getRosterDao().findByLid(lid));

        // the password is remembered for the router
        OnboardingActivity again = open(Host.backTo(HomeTabActivity.class));
        assertEquals(Cloud.ROUTER_PASSWORD, ((EditText) again.findViewById(R.id.ap_psd)).getText().toString());
    }

    /** Devices tab "+" -> "Add a Wi-Fi device". */
    static OnboardingActivity open(HomeTabActivity home) throws Exception {
        home.findViewById(R.id.add_btn).performClick();
        Host.tapSheetRow(0);
        OnboardingActivity screen = Host.next(OnboardingActivity.class);
        // Replaced before activate is tapped, as only tasks scheduled after the swap run on the
        // looper.
        Field executor = OnboardingPresenter.class.getDeclaredField("executor");
        executor.setAccessible(true);
        executor.set(screen.presenter, new LooperTimers());
        return screen;
    }

    static void activate(OnboardingActivity screen, String password) {
        ((EditText) screen.findViewById(R.id.ap_psd)).setText(password);
        screen.findViewById(R.id.activate_btn).performClick();
    }

    /**
     * Timers on Robolectric's clock in place of a presenter's own ScheduledThreadPoolExecutor: its
     * tasks run on the main looper, so idleFor lets its delays (a 60 s timeout...) pass at once.
     */
    static final class LooperTimers extends ScheduledThreadPoolExecutor {
        /**
         * Every task runs on the main thread once Robolectric's clock reaches its time.
         */
        private final Handler main = new Handler(Looper.getMainLooper());

        LooperTimers() {
            // Core pool of one; the overridden schedule methods never hand tasks to the pool.
            super(1);
        }

        @Override
        public ScheduledFuture<?> schedule(Runnable task, long delay, TimeUnit unit) {
            // A period of -1 marks a one-shot task.
            return post(task, unit.toMillis(delay), -1);
        }

        @Override
        public ScheduledFuture<?> scheduleWithFixedDelay(Runnable task, long delay, long period, TimeUnit unit) {
            // Each run reposts itself after the period, e.g. delay 0 and period 1000 run at 0,
            // 1000 and 2000 ms of looper time.
            return post(task, unit.toMillis(delay), unit.toMillis(period));
        }

        private ScheduledFuture<?> post(Runnable task, long delay, long period) {
            // The Timer is both the posted Runnable and the returned future, so cancel can pull it
            // off the handler.
            Timer timer = new Timer(task, period);
            main.postDelayed(timer, delay);
            return timer;
        }

        private final class Timer extends FutureTask<Void> implements ScheduledFuture<Void> {
            private final long period;

            Timer(Runnable task, long period) {
                super(task, null);
                this.period = period;
            }

            @Override
            public void run() {
                if (period < 0) {
                    super.run();
                } else if (runAndReset()) {
                    main.postDelayed(this, period);
                }
            }

            // a task cancelling itself must not interrupt the main thread it runs on
            @Override
            public boolean cancel(boolean interrupt) {
                // Removes a pending post so a cancelled timer never runs again.
                main.removeCallbacks(this);
                return super.cancel(false);
            }

            @Override
            public long getDelay(TimeUnit unit) {
                // Always 0, and every timer compares equal: only the handler's posting decides
                // timing.
                return 0;
            }

            @Override
            public int compareTo(Delayed other) {
                return 0;
            }
        }
    }
}
