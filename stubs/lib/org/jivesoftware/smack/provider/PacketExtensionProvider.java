// Stand-in for the vendor's aSmack (old Smack 3 API): parses one stanza extension element.
package org.jivesoftware.smack.provider;

import org.jivesoftware.smack.packet.PacketExtension;
import org.xmlpull.v1.XmlPullParser;

public interface PacketExtensionProvider {

	/** Called with the parser on the element's start tag; returns with it on the element's end tag. */
	PacketExtension parseExtension(XmlPullParser parser) throws Exception;
}
