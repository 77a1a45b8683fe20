package net.alnetro.lexy.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Map;

import net.alnetro.cloud.Cloud;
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
        Phone.close();
    }

    @Test
    public void aWrongPasswordTimesOutThenTheRightOneAddsTheDevice() throws Exception {
        Cloud cloud = Cloud.current();
        Phone.joinWifi(Cloud.ROUTER_SSID, Cloud.ROUTER_BSSID);
        HomeTabActivity home = Phone.home();
        final OnboardingActivity screen = open(home);
        assertEquals(Cloud.ROUTER_SSID, ((TextView) screen.findViewById(R.id.ap_ssid)).getText().toString());

        // the device cannot join with a wrong password: the app gives up after its 60 s
        activate(screen, "wrong-pass");
        Phone.waitFor(3000, Phone.visible(screen, R.id.direct_config_btn));
        assertEquals(screen.getString(R.string.activate_failed_to_direct_onboarding),
                ((TextView) screen.findViewById(R.id.activate_failed_text)).getText().toString());
        Phone.waitFor(100, () -> !cloud.store.onboardingLogs.isEmpty());
        Map<String, Object> log = cloud.store.onboardingLogs.get(0);
        assertEquals((long) OnboardingResult.ERROR_CODE_TIMEOUT, ((Number) log.get("err_code")).longValue());

        // with the router's password the device reports in, is bound, and its profile page opens
        activate(screen, Cloud.ROUTER_PASSWORD);
        DeviceFillActivity fill = Phone.next(DeviceFillActivity.class, 5000);
        String lid = fill.getIntent().getStringExtra("device_lid");
        assertEquals(cloud.spare.jid, lid);
        assertNotNull(DaoFactory.getRosterDao().findByLid(lid));

        // the password is remembered for the router
        OnboardingActivity again = open(home);
        assertEquals(Cloud.ROUTER_PASSWORD, ((EditText) again.findViewById(R.id.ap_psd)).getText().toString());
    }

    /** Devices tab "+" -> "Add a Wi-Fi device". */
    static OnboardingActivity open(HomeTabActivity home) throws Exception {
        home.findViewById(R.id.add_btn).performClick();
        Phone.tapSheetRow(0);
        OnboardingActivity screen = Phone.next(OnboardingActivity.class, 1000);
        Field executor = OnboardingPresenter.class.getDeclaredField("executor");
        executor.setAccessible(true);
        executor.set(screen.presenter, new Phone.LooperTimers());
        return screen;
    }

    static void activate(OnboardingActivity screen, String password) {
        ((EditText) screen.findViewById(R.id.ap_psd)).setText(password);
        screen.findViewById(R.id.activate_btn).performClick();
    }
}
