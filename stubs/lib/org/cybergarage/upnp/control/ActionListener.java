// Stand-in for the modified CyberLink UPnP stack: the device side of a control action.
package org.cybergarage.upnp.control;

import org.cybergarage.upnp.Action;

public interface ActionListener {

	/** Reads the input arguments, sets the output ones; false answers with a UPnP error. */
	boolean actionControlReceived(Action action);
}
