/*
 * Callback for a received invitation to control a device, with the device's QR info, the inviter
 * and the roster auth granted.
 */
package net.alnetro.linkus.sdk.listener;

import net.alnetro.linkus.sdk.onboarding.DeviceQrInfo;

import org.jivesoftware.smack.packet.RosterPacket;

/**
 * 收到设备控制邀请监听
 */
public interface InviteControlDeviceListener {

	void onInvite(DeviceQrInfo qrInfo, String devNickname, String inviteUid, String inviteNickname, RosterPacket.Auth auth);
}
