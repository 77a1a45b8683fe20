// Stand-in for the vendor's aSmack (old Smack 3 API): turns received stanzas into packets, using the registered providers.
package org.jivesoftware.smack.util;

import org.jivesoftware.smack.packet.Bind;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.sasl.SASLMechanism;
import org.xmlpull.v1.XmlPullParser;

/**
 * Each parse method is called with a namespace-aware parser on the stanza's start tag and returns
 * with it on the stanza's end tag.
 */
public class PacketParserUtils {

	public static Message parseMessage(XmlPullParser parser) throws Exception {
		Message message = new Message();
		parseAttributes(parser, message);
		int depth = parser.getDepth();
		while (true) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				if ("body".equals(parser.getName())) {
					message.setBody(parser.nextText());
				} else {
					parseChild(parser, message);
				}
			} else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == depth) {
				return message;
			}
		}
	}

	public static Presence parsePresence(XmlPullParser parser) throws Exception {
		Presence.Type type = Presence.Type.available;
		String typeString = attribute(parser, "type");
		if (typeString != null && typeString.length() != 0) {
			try {
				type = Presence.Type.valueOf(typeString);
			} catch (IllegalArgumentException e) {
				// unknown types are read as available
			}
		}
		Presence presence = new Presence(type);
		parseAttributes(parser, presence);
		presence.setDeviceid(attribute(parser, "deviceid"));
		presence.setPassword(attribute(parser, "password"));
		String auth = attribute(parser, "auth");
		if (auth != null) {
			presence.setAuth(RosterPacket.Auth.fromInt(Integer.parseInt(auth)));
		}
		presence.setInviteUid(attribute(parser, "invite_uid"));
		presence.setInviteNickname(attribute(parser, "invite_nickname"));
		presence.setDevNickname(attribute(parser, "dev_nickname"));
		int depth = parser.getDepth();
		while (true) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if ("status".equals(name)) {
					presence.setStatus(parser.nextText());
				} else if ("priority".equals(name)) {
					// Text that is not a number throws NumberFormatException here, unlike Smack,
					// which ignores it.
					presence.setPriority(Integer.parseInt(parser.nextText().trim()));
				} else if ("show".equals(name)) {
					// An unknown show value throws IllegalArgumentException here, unlike Smack,
					// which logs it and leaves the mode unset.
					presence.setMode(Presence.Mode.valueOf(parser.nextText().trim()));
				} else {
					parseChild(parser, presence);
				}
			} else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == depth) {
				return presence;
			}
		}
	}

	public static IQ parseIQ(XmlPullParser parser) throws Exception {
		String id = attribute(parser, "id");
		String to = attribute(parser, "to");
		String from = attribute(parser, "from");
		IQ.Type type = IQ.Type.fromString(attribute(parser, "type"));
		IQ iq = null;
		XMPPError error = null;
		int depth = parser.getDepth();
		while (true) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				String name = parser.getName();
				String namespace = parser.getNamespace();
				Object provider = ProviderManager.getInstance().getIQProvider(name, namespace);
				if ("error".equals(name)) {
					error = parseError(parser);
				} else if ("query".equals(name) && "jabber:iq:roster".equals(namespace)) {
					iq = parseRoster(parser);
				} else if ("bind".equals(name) && Bind.NAMESPACE.equals(namespace)) {
					iq = parseBind(parser);
				} else if (provider != null) {
					iq = ((IQProvider) provider).parseIQ(parser);
				} else {
					skip(parser);
				}
			} else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == depth) {
				break;
			}
		}
		// An unhandled get or set becomes an empty IQ here, unlike Smack, which answers it with a
		// feature-not-implemented error and returns null.
		if (iq == null) {
			iq = new IQ() {
				public String getChildElementXML() {
					return null;
				}
			};
		}
		iq.setPacketID(id);
		iq.setTo(to);
		iq.setFrom(from);
		iq.setType(type);
		iq.setError(error);
		return iq;
	}

	/** &lt;error code="404"&gt;&lt;item-not-found/&gt;&lt;text&gt;...&lt;/text&gt;&lt;/error&gt; */
	public static XMPPError parseError(XmlPullParser parser) throws Exception {
		String code = attribute(parser, "code");
		String condition = null;
		String message = null;
		int depth = parser.getDepth();
		while (true) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				if ("text".equals(parser.getName())) {
					message = parser.nextText();
				} else {
					// Any non-text child becomes the condition here, whatever its namespace, and a
					// later child overwrites an earlier one. Smack takes the condition only from
					// children in urn:ietf:params:xml:ns:xmpp-stanzas and parses the other
					// children as extensions.
					condition = parser.getName();
					skip(parser);
				}
			} else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == depth) {
				return new XMPPError(code != null ? Integer.parseInt(code) : 0, condition, message);
			}
		}
	}

	/** &lt;failure xmlns="urn:ietf:params:xml:ns:xmpp-sasl"&gt;&lt;condition/&gt;&lt;/failure&gt; */
	public static SASLMechanism.Failure parseSASLFailure(XmlPullParser parser) throws Exception {
		String condition = null;
		int depth = parser.getDepth();
		while (true) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				if (!"text".equals(parser.getName())) {
					condition = parser.getName();
				}
				skip(parser);
			} else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == depth) {
				return new SASLMechanism.Failure(condition);
			}
		}
	}

	/** Moves the parser from a start tag to its end tag. */
	public static void skip(XmlPullParser parser) throws Exception {
		int depth = parser.getDepth();
		while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
		}
	}

	private static RosterPacket parseRoster(XmlPullParser parser) throws Exception {
		RosterPacket roster = new RosterPacket();
		RosterPacket.Item item = null;
		int depth = parser.getDepth();
		while (true) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				if ("item".equals(parser.getName())) {
					item = new RosterPacket.Item(attribute(parser, "jid"), attribute(parser, "name"));
					String subscription = attribute(parser, "subscription");
					item.setItemType(RosterPacket.ItemType.valueOf(subscription != null ? subscription : "none"));
					item.setItemStatus(RosterPacket.ItemStatus.fromString(attribute(parser, "ask")));
					String devicetype = attribute(parser, "devicetype");
					if (devicetype != null) {
						item.setDevicetype(Integer.parseInt(devicetype));
					}
					item.setAvatarUrl(attribute(parser, "avatar_url"));
					String auth = attribute(parser, "auth");
					if (auth != null) {
						item.setAuth(RosterPacket.Auth.fromInt(Integer.parseInt(auth)));
					}
					roster.addRosterItem(item);
				} else if ("group".equals(parser.getName())) {
					String group = parser.nextText();
					if (item != null && group.trim().length() > 0) {
						item.addGroupName(group);
					}
				}
			} else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == depth) {
				return roster;
			}
		}
	}

	private static Bind parseBind(XmlPullParser parser) throws Exception {
		Bind bind = new Bind();
		int depth = parser.getDepth();
		while (true) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				if ("resource".equals(parser.getName())) {
					bind.setResource(parser.nextText());
				} else if ("jid".equals(parser.getName())) {
					bind.setJid(parser.nextText());
				}
			} else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == depth) {
				return bind;
			}
		}
	}

	// error or an extension of a message or presence; unknown children are skipped
	private static void parseChild(XmlPullParser parser, Packet packet) throws Exception {
		if ("error".equals(parser.getName())) {
			packet.setError(parseError(parser));
			return;
		}
		Object provider = ProviderManager.getInstance().getExtensionProvider(parser.getName(), parser.getNamespace());
		if (provider != null) {
			PacketExtension extension = ((PacketExtensionProvider) provider).parseExtension(parser);
			if (extension != null) {
				packet.addExtension(extension);
			}
		} else {
			skip(parser);
		}
	}

	private static void parseAttributes(XmlPullParser parser, Packet packet) {
		packet.setPacketID(attribute(parser, "id"));
		packet.setTo(attribute(parser, "to"));
		packet.setFrom(attribute(parser, "from"));
	}

	private static String attribute(XmlPullParser parser, String name) {
		return parser.getAttributeValue("", name);
	}
}
