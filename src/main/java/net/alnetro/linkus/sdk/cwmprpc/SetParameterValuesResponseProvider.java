/*
 * Fills a SetParameterValuesResponse from pull-parser events: Status and StatusString set the
 * status fields. Each Fault element's ParameterName, FaultCode and FaultString fill a fault, which
 * is added when the Fault tag closes.
 */
package net.alnetro.linkus.sdk.cwmprpc;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SetParameterValuesResponseProvider {
	public SetParameterValuesResponse parseXml(XmlPullParser parser)
			throws IOException, XmlPullParserException {
		SetParameterValuesResponse baseResponse = new SetParameterValuesResponse();

		boolean isEnd = false;
		BaseResponse.Fault fault = null;
		while (!isEnd) {
			int tag = parser.next();
			if (tag == XmlPullParser.START_TAG) {
				if (parser.getName().equals("Status")) {
					String status = parser.nextText();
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
					// Integer.valueOf throws NumberFormatException for empty or non-numeric
					// FaultCode text, unlike Status, which is checked for emptiness first.
					fault.faultCode = Integer.valueOf(parser.nextText());
				} else if (parser.getName().equals("FaultString")) {
					fault.faultString = parser.nextText();
				}
			} else if (tag == XmlPullParser.END_TAG) {
				if (parser.getName().equals("Fault")) {
					baseResponse.addFault(fault);
				} else if ("SetParameterValuesResponse".equals(parser.getName())) {
					isEnd = true;
				} else if ("RebootResponse".equals(parser.getName())) {
					isEnd = true;
				} else if ("FactoryResetResponse".equals(parser.getName())) {
					isEnd = true;
				}
			}
		}
		return baseResponse;
	}
}
