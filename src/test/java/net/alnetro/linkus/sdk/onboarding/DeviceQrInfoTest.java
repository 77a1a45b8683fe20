/*
 * Checks DeviceQrInfo.parseWithJson, which maps jid, devicetype, devid, devpass and mac onto its
 * fields, accepts devicetype as a number or a numeric string, leaves missing optional fields null,
 * and returns null for input without jid or not JSON.
 */
package net.alnetro.linkus.sdk.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceQrInfoTest {

	@Test
	public void parsesTheDeviceStatusReply() {
		DeviceQrInfo info = DeviceQrInfo.parseWithJson(
				"{\"jid\":\"a1b2@vendor.example\",\"devicetype\":4011,\"devid\":\"d1\",\"devpass\":\"p1\",\"mac\":\"AA:BB\"}");
		assertEquals("a1b2@vendor.example", info.LID);
		assertEquals(4011, info.devicetype);
		assertEquals("d1", info.deviceid);
		assertEquals("p1", info.password);
		assertEquals("AA:BB", info.mac);
	}

	@Test
	public void optionalFieldsMayBeMissingButJidAndTypeMayNot() {
		DeviceQrInfo info = DeviceQrInfo.parseWithJson("{\"jid\":\"x@vendor.example\",\"devicetype\":\"2003\"}");
		// The type given as the string "2003" is read as the number 2003.
		assertEquals(2003, info.devicetype);
		assertNull(info.deviceid);
		assertNull(DeviceQrInfo.parseWithJson("{\"devicetype\":2003}"));
		assertNull(DeviceQrInfo.parseWithJson("not json"));
	}
}
