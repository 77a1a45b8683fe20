/*
 * Parses an extension element into a DefaultPacketExtension keyed by its direct children. The
 * parser starts on the extension's own start tag. A child start tag one level down opens a text
 * buffer, and every text event is appended until that child ends, including text inside deeper
 * elements. Example: an sdp child holding a, followed by an inner element holding c, is stored as
 * sdp with the value ac.
 */
package net.alnetro.linkus.sdk.webrtc;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * 解析 &lt;webrtc xmlns="http://webrtc.org/xmpp"&gt; 扩展, 子元素按 名称/文本 保存 (更深的元素只取文本)
 */
public class WebRTCExtendProvider implements PacketExtensionProvider {

	public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
		DefaultPacketExtension extension = new DefaultPacketExtension(parser.getName(), parser.getNamespace());
		int depth = parser.getDepth();
		String name = null;
		StringBuilder text = null;
		while (true) {
			int tag = parser.next();
			if (tag == XmlPullParser.START_TAG && parser.getDepth() == depth + 1) {
				name = parser.getName();
				text = new StringBuilder();
			} else if (tag == XmlPullParser.TEXT && text != null) {
				text.append(parser.getText());
			} else if (tag == XmlPullParser.END_TAG && parser.getDepth() == depth + 1) {
				// A child with no text stores an empty string.
				extension.setValue(name, text.toString());
				text = null;
			} else if (tag == XmlPullParser.END_TAG && parser.getDepth() == depth) {
				// The loop ends only on the extension's own end tag, leaving the parser there.
				return extension;
			}
		}
	}
}
