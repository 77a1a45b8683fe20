// Stand-in for the vendor's aSmack (old Smack 3 API): parses the child element of an IQ.
package org.jivesoftware.smack.provider;

import org.jivesoftware.smack.packet.IQ;
import org.xmlpull.v1.XmlPullParser;

public interface IQProvider {

	/** Called with the parser on the child's start tag; returns with it on the child's end tag. */
	IQ parseIQ(XmlPullParser parser) throws Exception;
}
