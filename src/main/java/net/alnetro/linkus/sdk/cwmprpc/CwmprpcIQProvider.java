/*
 * Reads RPC XML into a CwmprpcIQ. One entry takes a Smack pull parser positioned on the query
 * element; the other takes text received over UPnP, unescapes and wraps it as needed, then feeds
 * the same loop. Each recognized RPC element goes to a small parser that consumes tags up to that
 * element's end tag, so the outer loop resumes after it and meets only top-level RPC names.
 */
package net.alnetro.linkus.sdk.cwmprpc;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import net.alnetro.linkus.sdk.LinkusException;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 解析 &lt;query xmlns="jabber:iq:cwmprpc"&gt; 中的RPC
 */
public class CwmprpcIQProvider implements IQProvider {

	/**
	 * 解析XMPP中的IQ, parser位于query开始标签, 返回时位于query结束标签
	 */
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		CwmprpcIQ iq = new CwmprpcIQ();
		while (true) {
			// Tags not matched below are stepped over one by one, so the children of an unknown
			// element are also checked against these names.
			int tag = parser.next();
			if (tag == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if ("Inform".equals(name)) {
					iq.inform = parseInform(parser);
				} else if ("GetParameterValues".equals(name)) {
					iq.getParameterValues = parseGetParameterValues(parser);
				} else if ("GetParameterValuesResponse".equals(name)) {
					iq.getParameterValuesResponse = new GetParameterValuesResponse();
					parseResponse(parser, iq.getParameterValuesResponse, name);
				} else if ("SetParameterValues".equals(name)) {
					iq.setParameterValues = new SetParameterValuesProvider().parseXml(parser);
				} else if ("SetParameterValuesResponse".equals(name)) {
					iq.setParameterValuesResponse = new SetParameterValuesResponseProvider().parseXml(parser);
				} else if ("Reboot".equals(name)) {
					// Reboot and FactoryReset carry no content; only their presence is recorded,
					// and their end tags pass through this loop unused.
					iq.reboot = new Reboot();
				} else if ("RebootResponse".equals(name)) {
					iq.rebootResponse = new RebootResponseProvider().parseXml(parser);
				} else if ("FactoryReset".equals(name)) {
					iq.factoryReset = new FactoryReset();
				} else if ("FactoryResetResponse".equals(name)) {
					iq.factoryResetResponse = new SetParameterValuesResponseProvider().parseXml(parser);
				} else if ("Download".equals(name)) {
					iq.download = parseDownload(parser);
				} else if ("DownloadResponse".equals(name)) {
					iq.downloadResponse = new DownloadResponse();
					parseResponse(parser, iq.downloadResponse, name);
				}
			} else if ((tag == XmlPullParser.END_TAG && "query".equals(parser.getName())) || tag == XmlPullParser.END_DOCUMENT) {
				break;
			}
		}
		return iq;
	}

	/**
	 * 解析局域网(UPnP)中收到的RPC文本: 可以是转义后的文本, 可以带或不带query根元素
	 */
	public IQ parseIQ(String xml) throws LinkusException {
		try {
			xml = xml.trim();
			// Text not starting with "<" is taken as escaped; &amp; is decoded last so "&amp;lt;"
			// becomes the literal "&lt;" and not "<".
			if (!xml.startsWith("<")) {
				xml = xml.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
						.replace("&amp;", "&");
			}
			// The wrapper is added when missing because the loop below stops only at the query end
			// tag or the end of the document.
			if (!xml.startsWith("<query")) {
				xml = "<query xmlns=\"jabber:iq:cwmprpc\">" + xml + "</query>";
			}
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));
			return parseIQ(parser);
		} catch (Exception e) {
			// Any parse or number error is reported as code -1003 with the original exception as
			// the cause.
			throw new LinkusException(-1003, e);
		}
	}

	private static Inform parseInform(XmlPullParser parser) throws IOException, XmlPullParserException {
		Inform inform = new Inform();
		while (true) {
			int tag = parser.next();
			if (tag == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if ("Seq".equals(name)) {
					inform.seq = parser.nextText();
				} else if ("Reason".equals(name)) {
					inform.reason = Inform.Reason.parse(parser.nextText());
				} else if ("Alarm".equals(name)) {
					inform.alarm = new Inform.Alarm();
				} else if ("Text".equals(name)) {
					// Text and Time fill the Alarm created by the last Alarm tag, so they are
					// expected inside it.
					inform.alarm.text = parser.nextText();
				} else if ("Time".equals(name)) {
					// Time must be a whole number; other text throws NumberFormatException, which
					// the string entry turns into -1003.
					inform.alarm.time = Long.parseLong(parser.nextText());
				} else if ("ConfigChangedList".equals(name)) {
					inform.configChangedList = parseParameters(parser, name);
				} else if ("DataList".equals(name)) {
					inform.dataList = parseParameters(parser, name);
				}
			} else if (tag == XmlPullParser.END_TAG && "Inform".equals(parser.getName())) {
				return inform;
			}
		}
	}

	// Name/Value 对, 直到 end 结束标签
	private static HashMap<String, String> parseParameters(XmlPullParser parser, String end) throws IOException,
			XmlPullParserException {
		// Each Value is stored under the most recent Name, so <Name>A</Name><Value>1</Value> gives
		// {A=1}; a repeated Name keeps its last value, and document order is lost.
		HashMap<String, String> parameters = new HashMap<String, String>();
		String key = null;
		while (true) {
			int tag = parser.next();
			if (tag == XmlPullParser.START_TAG) {
				if ("Name".equals(parser.getName())) {
					key = parser.nextText();
				} else if ("Value".equals(parser.getName())) {
					parameters.put(key, parser.nextText());
				}
			} else if (tag == XmlPullParser.END_TAG && end.equals(parser.getName())) {
				return parameters;
			}
		}
	}

	// Status, StatusString, Fault, 以及 ParameterList (GetParameterValuesResponse) 或 Progress (DownloadResponse)
	private static void parseResponse(XmlPullParser parser, BaseResponse response, String end) throws IOException,
			XmlPullParserException {
		BaseResponse.Fault fault = null;
		while (true) {
			int tag = parser.next();
			if (tag == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if ("Status".equals(name)) {
					// Status and FaultCode text is trimmed before parsing, so whitespace around
					// the number is accepted.
					response.status = Integer.parseInt(parser.nextText().trim());
				} else if ("StatusString".equals(name)) {
					response.statusString = parser.nextText();
				} else if ("Fault".equals(name)) {
					// A Fault is filled by the ParameterName, FaultCode and FaultString that
					// follow and added only at its end tag, so each Fault element becomes one
					// entry.
					fault = new BaseResponse.Fault();
				} else if ("ParameterName".equals(name)) {
					fault.parameterName = parser.nextText();
				} else if ("FaultCode".equals(name)) {
					fault.faultCode = Integer.parseInt(parser.nextText().trim());
				} else if ("FaultString".equals(name)) {
					fault.faultString = parser.nextText();
				} else if ("ParameterList".equals(name) && response instanceof GetParameterValuesResponse) {
					((GetParameterValuesResponse) response).parameterList = parseParameters(parser, name);
				} else if ("Progress".equals(name) && response instanceof DownloadResponse) {
					((DownloadResponse) response).progress = Integer.parseInt(parser.nextText().trim());
				}
			} else if (tag == XmlPullParser.END_TAG) {
				if ("Fault".equals(parser.getName())) {
					response.addFault(fault);
				} else if (end.equals(parser.getName())) {
					return;
				}
			}
		}
	}

	private static GetParameterValues parseGetParameterValues(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		GetParameterValues request = new GetParameterValues();
		while (true) {
			int tag = parser.next();
			// Each <string> child adds one parameter name, in document order.
			if (tag == XmlPullParser.START_TAG && "string".equals(parser.getName())) {
				request.addParamter(parser.nextText());
			} else if (tag == XmlPullParser.END_TAG && "GetParameterValues".equals(parser.getName())) {
				return request;
			}
		}
	}

	private static Download parseDownload(XmlPullParser parser) throws IOException, XmlPullParserException {
		Download request = new Download();
		while (true) {
			int tag = parser.next();
			if (tag == XmlPullParser.START_TAG) {
				// Every child element becomes a name and text pair; nextText needs text-only
				// children, so a nested element makes it throw.
				request.addInfo(parser.getName(), parser.nextText());
			} else if (tag == XmlPullParser.END_TAG && "Download".equals(parser.getName())) {
				return request;
			}
		}
	}
}
