// Stand-in for the vendor's aSmack (old Smack 3 API): logs the XMPP traffic to logcat.
package org.jivesoftware.smack.android.debug;

import android.util.Log;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

import org.jivesoftware.smack.packet.Packet;

public class AndroidDebugger {

	private static final String TAG = "SMACK";

	/** Also log each received stanza as parsed. */
	public static boolean printInterpreted = false;

	public static void sent(String xml) {
		Log.d(TAG, "SENT: " + xml);
	}

	public static void interpreted(Packet packet) {
		if (printInterpreted) {
			Log.d(TAG, "RCV PKT: " + packet.toXML());
		}
	}

	/** A reader that logs what it reads. */
	public static Reader wrap(Reader reader) {
		return new FilterReader(reader) {
			@Override
			public int read(char[] buf, int off, int len) throws IOException {
				int count = super.read(buf, off, len);
				if (count > 0) {
					Log.d(TAG, "RCV: " + new String(buf, off, count));
				}
				return count;
			}
		};
	}
}
