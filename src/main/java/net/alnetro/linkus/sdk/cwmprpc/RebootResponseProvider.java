/*
 * Builds a RebootResponse from an XmlPullParser by pulling events until the closing RebootResponse
 * tag. It reads the status fields and collects each Fault element's children into a fault that is
 * added when that Fault closes.
 */
package net.alnetro.linkus.sdk.cwmprpc;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RebootResponseProvider {
	public RebootResponse parseXml(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		RebootResponse baseResponse = new RebootResponse();

		// The loop ends only at the closing RebootResponse tag, so the parser must be positioned
		// before that tag ends.
		boolean isEnd = false;
		BaseResponse.Fault fault = null;
		while (!isEnd) {
			int tag = parser.next();
			if (tag == XmlPullParser.START_TAG) {
				if (parser.getName().equals("Status")) {
					String status = parser.nextText();
					// An empty or absent Status leaves status at its default, while non-numeric
					// text makes parseInt throw NumberFormatException.
					if (status != null && status.length() != 0) {
						baseResponse.status = Integer.parseInt(status);
					}
				} else if (parser.getName().equals("StatusString")) {
					baseResponse.statusString = parser.nextText();
				} else if (parser.getName().equals("Fault")) {
					fault = new BaseResponse.Fault();
				} else if (parser.getName().equals("ParameterName")) {
					fault.parameterName = parser.nextText();
				} else if (parser.getName().equals("FaultCode")) {
					fault.faultCode = Integer.valueOf(parser.nextText());
				} else if (parser.getName().equals("FaultString")) {
					fault.faultString = parser.nextText();
				}
			} else if (tag == XmlPullParser.END_TAG) {
				if (parser.getName().equals("Fault")) {
					baseResponse.addFault(fault);
				} else if ("RebootResponse".equals(parser.getName())) {
					isEnd = true;
				}
			}
		}
		return baseResponse;
	}
}
