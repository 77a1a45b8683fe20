/*
 * Singleton around the native CleaningAirBLEDataProcessJNI codec, turning air-purifier requests
 * into byte frames and device frames back into named values. Every encode call takes the shared
 * one-byte seq, which advances once per frame, and all frame builders are synchronized so two
 * threads never stamp the same number. parseResponse gives D.AP.* key/value pairs, and parseIq
 * wraps them as a RealDataChanged Inform. buildRequestBytes runs the other way: it parses cwmprpc
 * XML, maps each recognised parameter to an encoder and joins the resulting frames into one array.
 */
package net.alnetro.ble.manager;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.alnetro.ble.jni.CleaningAirBLEDataProcessJNI;
import net.alnetro.linkus.sdk.LinkusException;
import net.alnetro.linkus.sdk.LinkusLogger;
import net.alnetro.linkus.sdk.cwmprpc.CwmprpcIQ;
import net.alnetro.linkus.sdk.cwmprpc.CwmprpcIQProvider;
import net.alnetro.linkus.sdk.cwmprpc.Inform;

import org.jivesoftware.smack.packet.IQ;

/**
 * 净化器蓝牙协议编解码（CleaningAirBLEDataProcessJNI 的封装）
 * 帧 -> D.AP.* 键值 / cwmprpc Inform；皮肤页的 cwmprpc 指令 -> 帧
 */
public final class BleManager3 {
    private static LinkusLogger LOG = LinkusLogger.getLogger(BleManager3.class.getSimpleName());
    private static BleManager3 instance;

    /**
     * One native codec instance, shared by every call on the singleton.
     */
    private final CleaningAirBLEDataProcessJNI jni = new CleaningAirBLEDataProcessJNI();
    // 帧序号，随每个请求帧递增
    private byte seq = 0;

    public static synchronized BleManager3 getInstance() {
        if (instance == null) {
            instance = new BleManager3();
        }
        return instance;
    }

    /**
     * seq++ on a byte wraps from 127 to -128, so sequence numbers repeat after 256 frames.
     */
    public synchronized byte[] getVersionBytes() {
        return jni.encodeGetVersion(seq++);
    }

    /**
     * The counts are passed to the encoder as shorts, so callers must keep them within short
     * range.
     */
    public synchronized byte[] buildStartSendData(short packetCount, short packetSize) {
        return jni.encodeSetStartSendData(seq++, packetCount, packetSize);
    }

    public synchronized byte[] buildSendData(byte[] block) {
        return jni.encodeSetSendData(seq++, block);
    }

    /**
     * The checksum is handed to the native encoder as a plain int.
     */
    public synchronized byte[] buildSendDataDone(int crc32) {
        return jni.encodeSetSendDataDone(seq++, crc32);
    }

    /**
     * 解析设备返回的帧, 无法解析时抛出 -1003
     */
    public Map<String, String> parseResponse(byte[] frame) throws LinkusException {
        // Not synchronized, since parsing never touches seq; a null frame raises -1003 without
        // calling the native code.
        Map<String, String> result = frame == null ? null : jni.parseResponse(frame);
        if (result == null) {
            throw new LinkusException(-1003);
        }
        return result;
    }

    /**
     * 设备返回的帧转为 RealDataChanged 的 Inform, 与 XMPP 设备上报的数据同样处理
     */
    public CwmprpcIQ parseIq(byte[] frame) throws LinkusException {
        CwmprpcIQ iq = new CwmprpcIQ();
        iq.setType(IQ.Type.RESULT);
        iq.inform = new Inform();
        iq.inform.reason = Inform.Reason.RealDataChanged;
        // The parsed map is copied into a new HashMap before it is stored in the Inform.
        iq.inform.dataList = new HashMap<String, String>(parseResponse(frame));
        return iq;
    }

    /**
     * 皮肤页的 cwmprpc 指令转为请求帧
     *
     * @param method 1 = SetParameterValues, 其它 = GetParameterValues
     * @param query  cwmprpc XML
     * @return 各参数的帧依次相连; 没有可识别的参数时返回 null
     */
    public synchronized byte[] buildRequestBytes(int method, String query) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // Any parse failure, including a cast failure, ends up in the catch below and gives
            // null.
            CwmprpcIQ request = (CwmprpcIQ) new CwmprpcIQProvider().parseIQ(query);
            if (method == 1) {
                for (Map.Entry<String, Object> parameter : request.setParameterValues.parameterList.entrySet()) {
                    // Values must parse as a byte, from -128 to 127; for example "200" throws, and
                    // the whole call returns null even if frames for earlier parameters were
                    // already written and seq advanced.
                    byte value = Byte.parseByte(String.valueOf(parameter.getValue()));
                    byte[] frame = null;
                    if ("D.AP.Power".equals(parameter.getKey())) {
                        frame = jni.encodeSetPowerData(seq++, value);
                    } else if ("D.AP.Mode".equals(parameter.getKey())) {
                        frame = jni.encodeSetModeData(seq++, value);
                    } else if ("D.AP.Speed".equals(parameter.getKey())) {
                        frame = jni.encodeSetSpeedData(seq++, value);
                    } else if ("D.AP.FilterReset".equals(parameter.getKey())) {
                        frame = jni.encodeSetFilterReset(seq++, value);
                    }
                    // Keys without a matching encoder are skipped silently and use no sequence
                    // number.
                    if (frame != null) {
                        out.write(frame);
                    }
                }
            } else {
                // 一帧可取回多个参数(如工作状态含开关/模式/风速), 同一帧只请求一次
                Set<String> frames = new LinkedHashSet<String>();
                for (String name : request.getParameterValues.parameterNames) {
                    // Example: asking for Power, Mode and Speed yields one WorkingStatus frame,
                    // not three; LinkedHashSet keeps first-seen order and drops repeats.
                    if (name.equals("D.AP.Power") || name.equals("D.AP.Mode") || name.equals("D.AP.Speed")) {
                        frames.add("D.AP.WorkingStatus");
                    } else if (name.equals("D.AP.Model")) {
                        frames.add("D.AP.Version");
                    } else {
                        frames.add(name);
                    }
                }
                // Names that have no matching encoder produce no frame and use no sequence number.
                for (String name : frames) {
                    byte[] frame = null;
                    if (name.equals("D.AP.WorkingStatus")) {
                        frame = jni.encodeGetWorkingStatus(seq++);
                    } else if (name.equals("D.AP.ResideTime")) {
                        frame = jni.encodeGetResideTime(seq++);
                    } else if (name.equals("D.AP.TotalTime")) {
                        frame = jni.encodeGetTotalTime(seq++);
                    } else if (name.equals("D.AP.ErrCode")) {
                        frame = jni.encodeGetErrCode(seq++);
                    } else if (name.equals("D.AP.AirTotal")) {
                        frame = jni.encodeGetAirTotal(seq++);
                    } else if (name.equals("D.AP.Version")) {
                        frame = jni.encodeGetVersion(seq++);
                    }
                    if (frame != null) {
                        out.write(frame);
                    }
                }
            }
        } catch (Exception e) {
            LOG.e(e);
            // On any failure the frames already written are discarded and null is returned.
            return null;
        }
        // An empty buffer means no parameter was recognised, which is reported as null rather than
        // an empty array.
        return out.size() == 0 ? null : out.toByteArray();
    }
}
