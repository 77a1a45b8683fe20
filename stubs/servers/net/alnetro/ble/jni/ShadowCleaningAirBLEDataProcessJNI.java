// Stands in for the native library "BLE" (libBLE.so) behind CleaningAirBLEDataProcessJNI, as a Robolectric shadow.
package net.alnetro.ble.jni;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The frame format is this stand-in's own; the BLE purifier stand-in
 * (net.alnetro.ble.device.BlePurifier) speaks the same one.
 *
 * <pre>
 * Frame, both directions:  0xA5 | CMD | SEQ | LEN | DATA[LEN] | SUM
 *   SUM  = low byte of CMD + SEQ + LEN + all DATA bytes
 *   SEQ  = the byte argument of encode*(); the reply echoes it, with CMD | 0x80
 *   numbers are unsigned big-endian; status 0 = OK, anything else = refused
 *
 * CMD  request (encode*)         request DATA           reply DATA              parseResponse keys
 * 0x01 GetWorkingStatus          -                      power, mode, speed      D.AP.Power, D.AP.Mode, D.AP.Speed
 * 0x02 GetResideTime             -                      u32 filter hours left   D.AP.ResideTime
 * 0x03 GetTotalTime              -                      u32 hours run           D.AP.TotalTime
 * 0x04 SetPowerData              sign                   power                   D.AP.Power
 * 0x05 SetModeData               value                  mode                    D.AP.Mode
 * 0x06 SetSpeedData              value                  speed                   D.AP.Speed
 * 0x07 SetFilterReset            sign                   status                  D.AP.FilterReset
 * 0x08 SetStartSendData          u16 a, u16 b           status                  D.AP.StartSendData
 *        (the app passes a = new firmware version, b = image size; the device keeps the first
 *         b bytes of what follows as the image)
 * 0x09 SetSendData               image block (12 B)     status                  D.AP.SendData
 * 0x0A SetSendDataDone           u32 CRC32 of image     status (1 = bad CRC)    D.AP.SendDataDone
 * 0x0B GetErrCode                -                      code                    D.AP.ErrCode
 * 0x0C GetVersion                -                      model ASCII 0x00 version ASCII   D.AP.Model, D.AP.Version
 * 0x0D GetAirTotal               -                      u32 m3 cleaned          D.AP.AirTotal
 * </pre>
 * parseResponse returns null for anything that is not one well-formed reply frame.
 */
@Implements(CleaningAirBLEDataProcessJNI.class)
public class ShadowCleaningAirBLEDataProcessJNI {
    public static final int HEAD = 0xA5, REPLY = 0x80;
    public static final int GET_WORKING_STATUS = 0x01, GET_RESIDE_TIME = 0x02, GET_TOTAL_TIME = 0x03,
            SET_POWER = 0x04, SET_MODE = 0x05, SET_SPEED = 0x06, SET_FILTER_RESET = 0x07,
            START_SEND_DATA = 0x08, SEND_DATA = 0x09, SEND_DATA_DONE = 0x0A, GET_ERR_CODE = 0x0B,
            GET_VERSION = 0x0C, GET_AIR_TOTAL = 0x0D;

    private static final Map<Integer, String[]> KEYS = new HashMap<Integer, String[]>();

    static {
        KEYS.put(GET_WORKING_STATUS, new String[]{"D.AP.Power", "D.AP.Mode", "D.AP.Speed"});
        KEYS.put(GET_RESIDE_TIME, new String[]{"D.AP.ResideTime"});
        KEYS.put(GET_TOTAL_TIME, new String[]{"D.AP.TotalTime"});
        KEYS.put(SET_POWER, new String[]{"D.AP.Power"});
        KEYS.put(SET_MODE, new String[]{"D.AP.Mode"});
        KEYS.put(SET_SPEED, new String[]{"D.AP.Speed"});
        KEYS.put(SET_FILTER_RESET, new String[]{"D.AP.FilterReset"});
        KEYS.put(START_SEND_DATA, new String[]{"D.AP.StartSendData"});
        KEYS.put(SEND_DATA, new String[]{"D.AP.SendData"});
        KEYS.put(SEND_DATA_DONE, new String[]{"D.AP.SendDataDone"});
        KEYS.put(GET_ERR_CODE, new String[]{"D.AP.ErrCode"});
        KEYS.put(GET_VERSION, new String[]{"D.AP.Model", "D.AP.Version"});
        KEYS.put(GET_AIR_TOTAL, new String[]{"D.AP.AirTotal"});
    }

    @Implementation
    protected static byte[] encodeGetWorkingStatus(byte i) {
        return frame(GET_WORKING_STATUS, i);
    }

    @Implementation
    protected static byte[] encodeGetResideTime(byte i) {
        return frame(GET_RESIDE_TIME, i);
    }

    @Implementation
    protected static byte[] encodeGetTotalTime(byte i) {
        return frame(GET_TOTAL_TIME, i);
    }

    @Implementation
    protected static byte[] encodeSetPowerData(byte i, byte sign) {
        return frame(SET_POWER, i, sign);
    }

    @Implementation
    protected static byte[] encodeSetModeData(byte i, byte value) {
        return frame(SET_MODE, i, value);
    }

    @Implementation
    protected static byte[] encodeSetSpeedData(byte i, byte value) {
        return frame(SET_SPEED, i, value);
    }

    @Implementation
    protected static byte[] encodeSetFilterReset(byte i, byte sign) {
        return frame(SET_FILTER_RESET, i, sign);
    }

    @Implementation
    protected static byte[] encodeSetStartSendData(byte i, short packetCount, short packetSize) {
        return frame(START_SEND_DATA, i, (byte) (packetCount >> 8), (byte) packetCount,
                (byte) (packetSize >> 8), (byte) packetSize);
    }

    @Implementation
    protected static byte[] encodeSetSendData(byte i, byte[] myPacketBuf) {
        return frame(SEND_DATA, i, myPacketBuf);
    }

    @Implementation
    protected static byte[] encodeSetSendDataDone(byte i, int crc32Value) {
        return frame(SEND_DATA_DONE, i, u32(crc32Value));
    }

    @Implementation
    protected static byte[] encodeGetErrCode(byte i) {
        return frame(GET_ERR_CODE, i);
    }

    @Implementation
    protected static byte[] encodeGetVersion(byte i) {
        return frame(GET_VERSION, i);
    }

    @Implementation
    protected static byte[] encodeGetAirTotal(byte i) {
        return frame(GET_AIR_TOTAL, i);
    }

    @Implementation
    protected static Map<String, String> parseResponse(byte[] resData) {
        byte[] data = data(resData);
        if (data == null || resData.length != data.length + 5 || (resData[1] & REPLY) == 0) {
            return null;
        }
        int cmd = resData[1] & 0x7F;
        String[] keys = KEYS.get(cmd);
        if (keys == null) {
            return null;
        }
        Map<String, String> result = new HashMap<String, String>();
        if (cmd == GET_VERSION) {
            String text = new String(data, java.nio.charset.StandardCharsets.US_ASCII);
            int zero = text.indexOf('\0');
            if (zero < 0) {
                return null;
            }
            result.put(keys[0], text.substring(0, zero));
            result.put(keys[1], text.substring(zero + 1));
        } else if (cmd == GET_RESIDE_TIME || cmd == GET_TOTAL_TIME || cmd == GET_AIR_TOTAL) {
            if (data.length != 4) {
                return null;
            }
            result.put(keys[0], String.valueOf(u32(data, 0)));
        } else {
            if (data.length != keys.length) {
                return null;
            }
            for (int k = 0; k < keys.length; k++) {
                result.put(keys[k], String.valueOf(data[k] & 0xFF));
            }
        }
        return result;
    }

    /** Builds one frame. */
    public static byte[] frame(int cmd, byte seq, byte... data) {
        byte[] f = new byte[data.length + 5];
        f[0] = (byte) HEAD;
        f[1] = (byte) cmd;
        f[2] = seq;
        f[3] = (byte) data.length;
        System.arraycopy(data, 0, f, 4, data.length);
        int sum = 0;
        for (int k = 1; k < f.length - 1; k++) {
            sum += f[k];
        }
        f[f.length - 1] = (byte) sum;
        return f;
    }

    /**
     * DATA of the frame that starts at bytes[0], or null if no well-formed frame starts there
     * (the frame may be followed by more bytes).
     */
    public static byte[] data(byte[] bytes) {
        if (bytes == null || bytes.length < 5 || (bytes[0] & 0xFF) != HEAD) {
            return null;
        }
        int len = bytes[3] & 0xFF;
        if (bytes.length < len + 5) {
            return null;
        }
        int sum = 0;
        for (int k = 1; k < len + 4; k++) {
            sum += bytes[k];
        }
        if ((byte) sum != bytes[len + 4]) {
            return null;
        }
        byte[] data = new byte[len];
        System.arraycopy(bytes, 4, data, 0, len);
        return data;
    }

    public static byte[] u32(long value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    public static long u32(byte[] b, int off) {
        return ((b[off] & 0xFFL) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
    }
}
