/*
 * Parameters for querying a device's QR info: a dash-separated MAC, an MD5 digest built from a
 * BSSID and an IP, the onboarding start time and the device type. parseFromSSID builds an instance
 * from a device SSID, while formatMac and createRetrieveMd5 adjust an existing one.
 */
package net.alnetro.lexy.bean;

import android.text.TextUtils;

import net.alnetro.linkus.helper.digest.Md5Util;

public class QueryDeviceQrInfoParams
{
	public String mac;
	public String retrieve_md5;
	public long onboarding_start;

	public int devicetype;

	public QueryDeviceQrInfoParams()
	{

	}

	public void formatMac()
	{
		// Switches colon separators to dashes, e.g. "aa:bb:cc" becomes "aa-bb-cc".
		if (mac != null)
			mac = mac.replace(":", "-");
	}

	public void createRetrieveMd5(String bssid, String ip)
	{
		StringBuilder buffer = new StringBuilder();
		// Builds the exact text {"bssid":"<bssid>","ip":"<ip>"} with no spaces, and a null
		// argument is written as null; the digest depends on this exact text, so any change of
		// spacing, key order or quoting changes retrieve_md5.
		buffer.append("{")
			.append("\"")
			.append("bssid")
			.append("\"")
			.append(":")
			.append("\"")
			.append(bssid)
			.append("\"")
			.append(",")
			.append("\"")
			.append("ip")
			.append("\"")
			.append(":")
			.append("\"")
			.append(ip)
			.append("\"")
			.append("}");
		try
		{
			retrieve_md5 = Md5Util.md5(buffer.toString());
		}
		catch (Exception e)
		{
			// On failure retrieve_md5 keeps whatever value it held before.
			e.printStackTrace();
		}
	}

	/**
	 * 从SSID解析devicetype和mac地址, SSID需为以"_"分隔的三段
	 * 第三段为6位时拼接为C4-CD-45-xx-xx-xx, 否则mac不设置
	 */
	public static QueryDeviceQrInfoParams parseFromSSID(String SSID)
	{
		QueryDeviceQrInfoParams queryDeviceQrInfoParams = null;
		if (!TextUtils.isEmpty(SSID))
		{
			String[] deviceMsg = SSID.split("_");
			// Any other number of segments leaves the result null.
			if (deviceMsg.length == 3)
			{
				try
				{
					// A non-numeric second segment throws here, before the object is created, so
					// the method returns null.
					int devicetypeInt = Integer.valueOf(deviceMsg[1]);
					queryDeviceQrInfoParams = new QueryDeviceQrInfoParams();
					queryDeviceQrInfoParams.devicetype = devicetypeInt;
					String macStr = deviceMsg[2];
					StringBuilder macSB = new StringBuilder();
					// A third segment of any other length leaves mac null while devicetype is
					// still set.
					if (macStr != null && macStr.length() == 6)
					{
						for (int i = 0; i < macStr.length(); i++)
						{
							// Puts a dash before each pair of characters, e.g. "a1b2c3" gives
							// "-a1-b2-c3", which follows the prefix to make C4-CD-45-a1-b2-c3.
							if (i % 2 == 0)
								macSB.append("-");
							macSB.append(macStr.charAt(i));
						}
						queryDeviceQrInfoParams.mac = "C4-CD-45" + macSB; // 固定的MAC前缀
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		return queryDeviceQrInfoParams;
	}
}
