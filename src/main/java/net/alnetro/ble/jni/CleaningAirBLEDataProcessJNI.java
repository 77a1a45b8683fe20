/*
 * Declares native methods, backed by the BLE library loaded at class initialisation, that build
 * command byte arrays and parse response bytes into a string map.
 */
package net.alnetro.ble.jni;

import java.util.Map;

public class CleaningAirBLEDataProcessJNI {
	static {
		// Loading in the static block makes the first use of the class fail if the library cannot
		// be found.
		System.loadLibrary("BLE");
	}


	public native byte[] encodeGetWorkingStatus( byte i);
	public native byte[] encodeGetResideTime( byte i);
	public native byte[] encodeGetTotalTime( byte i);
	public native byte[] encodeSetPowerData(byte i, byte sign);
	public native byte[] encodeSetModeData(byte i, byte value);
	public native byte[] encodeSetSpeedData(byte i, byte value);
	public native byte[] encodeSetFilterReset(byte i, byte sign);
	public native byte[] encodeSetStartSendData(byte i, short packetCount, short packetSize);
	public native byte[] encodeSetSendData(byte i,byte[] myPacketBuf);
	/**
	 * Takes the CRC32 as an int, while FileCrc32Util.computeFileCrc32 returns a long, so a caller
	 * must narrow it to its low 32 bits.
	 */
	public native byte[] encodeSetSendDataDone( byte i,int crc32Value);
	public native byte[] encodeGetErrCode( byte i);
	public native byte[] encodeGetVersion( byte i);
	public native Map<String, String> parseResponse( byte[] resData);
	public native byte[] encodeGetAirTotal( byte i);

}
