/*
 * Checks that CwmprpcIQProvider reads back what CwmprpcIQ writes, both as plain XML and as XML
 * escaped inside a SOAP or GENA body, and that faults, missing responses and bad XML become
 * LinkusException codes.
 */
package net.alnetro.linkus.sdk.cwmprpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.HashMap;

import net.alnetro.linkus.sdk.LinkusException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CwmprpcIQProviderTest {

	@Test
	public void requestsAndInformComeBackWithTheSameValues() throws Exception {
		CwmprpcIQ sent = new CwmprpcIQ();
		sent.getParameterValues = new GetParameterValues();
		sent.getParameterValues.addParamter("Device.DeviceInfo.ModelName");
		sent.getParameterValues.addParamter("Device.DeviceInfo.MACAddress");
		sent.setParameterValues = new SetParameterValues();
		// Put as an int but read back as the string "1", since parsed parameter values are text.
		sent.setParameterValues.putParamter("D.AP.Power", 1);
		// Holds &, < and quotes, so the value must survive escaping on write and unescaping on
		// read, even when the whole document is escaped once more.
		sent.setParameterValues.putParamter("D.AP.Name", "<Living & \"room\">");
		sent.inform = new Inform();
		sent.inform.seq = "42";
		sent.inform.reason = Inform.Reason.Alarm;
		sent.inform.alarm = new Inform.Alarm();
		sent.inform.alarm.text = "5ruk572R";
		sent.inform.alarm.time = 1700000000L;
		sent.inform.dataList = new HashMap<String, String>();
		sent.inform.dataList.put("D.AP.PM25", "35");
		String xml = sent.getChildElementXML();

		// over XMPP the text arrives as XML; on the LAN path it arrives escaped inside the SOAP/GENA body
		String escaped = xml.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
		for (String text : Arrays.asList(xml, escaped)) {
			CwmprpcIQ got = (CwmprpcIQ) new CwmprpcIQProvider().parseIQ(text);
			assertEquals(sent.getParameterValues.parameterNames, got.getParameterValues.parameterNames);
			assertEquals("1", got.setParameterValues.parameterList.get("D.AP.Power"));
			assertEquals("<Living & \"room\">", got.setParameterValues.parameterList.get("D.AP.Name"));
			assertEquals(sent.inform, got.inform);
			assertEquals(Inform.Reason.Alarm, got.inform.reason);
			assertEquals("5ruk572R", got.inform.alarm.text);
			assertEquals(1700000000L, got.inform.alarm.time);
			assertEquals(sent.inform.dataList, got.inform.dataList);
			// The sent Inform never set this list, so the parser must leave it null rather than
			// empty.
			assertNull(got.inform.configChangedList);
		}
	}

	@Test
	public void faultsAndMissingResponsesBecomeTheirCodes() throws Exception {
		CwmprpcIQ reply = (CwmprpcIQ) new CwmprpcIQProvider().parseIQ("<SetParameterValuesResponse><Status>0</Status>"
				+ "<Fault><ParameterName>D.AP.PM25</ParameterName><FaultCode>9008</FaultCode>"
				+ "<FaultString>read only</FaultString></Fault></SetParameterValuesResponse>");
		try {
			reply.readSetParameterValuesResponse();
			throw new AssertionError("a fault was accepted");
		} catch (LinkusException e) {
			// A Fault becomes -1011 with the message built as parameter name, a space, then the
			// fault string.
			assertEquals(-1011, e.getCode());
			assertEquals("D.AP.PM25 read only", e.getMessage());
		}
		try {
			// The reply holds only a SetParameterValuesResponse, so asking for the Get response
			// gives -1010.
			reply.readGetParameterValuesResponse();
			throw new AssertionError("a missing response was accepted");
		} catch (LinkusException e) {
			assertEquals(-1010, e.getCode());
		}
		try {
			// The Status element is never closed, so parsing fails with -1003.
			new CwmprpcIQProvider().parseIQ("<GetParameterValuesResponse><Status>x</Status>");
			throw new AssertionError("bad XML was accepted");
		} catch (LinkusException e) {
			assertEquals(-1003, e.getCode());
		}
	}
}
