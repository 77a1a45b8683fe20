// Stand-in for the vendor's aSmack (old Smack 3 API): a stanza child element.
package org.jivesoftware.smack.packet;

public interface PacketExtension {

	String getElementName();

	String getNamespace();

	String toXML();
}
