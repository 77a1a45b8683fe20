package net.alnetro.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.alnetro.linkus.sdk.LinkusException;
import net.alnetro.linkus.sdk.bean.RosterItem;
import net.alnetro.linkus.sdk.cwmprpc.CwmprpcIQ;
import net.alnetro.linkus.sdk.cwmprpc.Inform;
import net.alnetro.linkus.sdk.listener.SuccessListener;
import net.alnetro.linkus.sdk.manager.ManagerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A parameter set through DeviceManager reaches the device over the cloud, and the device's Inform comes back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceInformTest {

	@Test
	public void setParameterComesBackAsInform() throws Exception {
		Cloud cloud = Cloud.start();
		ManagerFactory.setEnvironment(cloud.xmppHost(), cloud.httpBaseUrl());
		ManagerFactory.init(RuntimeEnvironment.getApplication(), false);
		ManagerFactory.getConnectionManager().login(Cloud.DEMO_MOBILE, Cloud.DEMO_PASSWORD);
		String device = cloud.purifier.jid;
		final BlockingQueue<Inform> informs = new LinkedBlockingQueue<Inform>();
		ManagerFactory.getDeviceManager().addCwmprpcIQListener(new SuccessListener<CwmprpcIQ>() {
			public void onSuccess(CwmprpcIQ iq) {
				if (iq.inform != null && iq.inform.reason == Inform.Reason.RealDataChanged) {
					informs.add(iq.inform);
				}
			}
		});
		for (int i = 0; i < 50 && !online(device); i++) {
			Thread.sleep(100);
		}
		String power = "1".equals(cloud.purifier.get("D.AP.Power")) ? "0" : "1";

		ManagerFactory.getDeviceManager().sendSetParameterValue(ManagerFactory.getRosterManager().getLID(), device,
				"D.AP.Power", power);

		Inform inform = informs.poll(10, TimeUnit.SECONDS);
		assertNotNull(inform);
		assertEquals(power, inform.dataList.get("D.AP.Power"));
		assertEquals(power, cloud.purifier.get("D.AP.Power"));
		try {
			ManagerFactory.getDeviceManager().sendSetParameterValue(ManagerFactory.getRosterManager().getLID(), device,
					"D.AP.PM25", "3");
			throw new AssertionError("a read-only parameter was set");
		} catch (LinkusException e) {
			assertEquals(-1011, e.getCode());
			assertTrue(e.getMessage().contains("D.AP.PM25"));
		}
	}

	private static boolean online(String lid) {
		RosterItem item = ManagerFactory.getRosterManager().getRosterItem(lid);
		return item != null && item.isAvailable();
	}
}
