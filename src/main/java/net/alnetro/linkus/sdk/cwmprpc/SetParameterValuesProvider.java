/*
 * Reads the Name and Value pairs inside SetParameterValues into a SetParameterValues object and
 * stops at its closing tag.
 */
package net.alnetro.linkus.sdk.cwmprpc;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SetParameterValuesProvider {
	public SetParameterValues parseXml(XmlPullParser parser)
			throws IOException, XmlPullParserException {
		SetParameterValues baseResponse = new SetParameterValues();
		boolean isEnd = false;
		String key = null;
		while (!isEnd) {
			int tag = parser.next();
			if (tag == XmlPullParser.START_TAG) {
				if (parser.getName().equals("ParameterValueStruct")) {
					// Clearing the key for each struct pairs every Value with the Name before it
					// in the same struct; a Value with no preceding Name is stored under a null
					// key.
					key = null;
				} else if (parser.getName().equals("Name")) {
					key = parser.nextText();
				} else if (parser.getName().equals("Value")) {
					String value = parser.nextText();
					baseResponse.putParamter(key, value);
				}
			} else if (tag == XmlPullParser.END_TAG) {
				if ("SetParameterValues".equals(parser.getName())) {
					isEnd = true;
				}
			}
		}
		return baseResponse;
	}
}
