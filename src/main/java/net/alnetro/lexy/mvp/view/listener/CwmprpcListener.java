/*
 * Callbacks for device data: the raw RPC packet, or a string map of values for the device with
 * that jid.
 */
package net.alnetro.lexy.mvp.view.listener;

import java.util.HashMap;

import net.alnetro.linkus.sdk.cwmprpc.CwmprpcIQ;

/**
 * Device data pushed by CWMP RPC, raw or already read into a map.
 */
public interface CwmprpcListener {
    void onCwmprpc(CwmprpcIQ iq);
    void onDataChanged(String jid, HashMap<String, String> data);
}
