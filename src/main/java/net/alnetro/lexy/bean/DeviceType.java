/*
 * Serializable metadata for one device type, including the onboarding methods that type supports.
 * Equality and hashing use only device_type. The static onBoradingSupport resolves a LID to a
 * DeviceType through AppDataManager and then defers to the instance check.
 */
package net.alnetro.lexy.bean;

import android.text.TextUtils;

import java.io.Serializable;

import net.alnetro.lexy.store.AppDataManager;

public class DeviceType implements Serializable
{
	public int device_type;
	public String device_type_name;
	public String device_icon;
	/**
	 * Codes compared against the OnBoadingType_ constants; null means no onboarding method is
	 * supported.
	 */
	public int[] onboarding;

	public static final int OnBoadingType_1 = 1;
	public static final int OnBoadingType_2 = 2;
	public static final int OnBoadingType_3 = 3;
	public static final int OnBoadingType_4 = 4;

	public DeviceType(int device_type)
	{
		this.device_type = device_type;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + device_type;
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DeviceType other = (DeviceType) obj;
		if (device_type != other.device_type)
			return false;
		return true;
	}

	public boolean onBoradingSupport(int onBoardingType)
	{
		if(onboarding == null)
			return false;

		// Linear scan that returns on the first match; duplicate codes in the array do no harm.
		for(int i = 0; i < onboarding.length; i++)
		{
			if(onBoardingType == onboarding[i])
				return true;
		}

		return false;
	}

	public static boolean onBoradingSupport(String LID, int onBoardingType)
	{
		if (TextUtils.isEmpty(LID))
			return false;
		// The type is read from the second "_"-separated segment, e.g. "abc_4013_x" yields 4013. A
		// LID with no underscore throws ArrayIndexOutOfBoundsException and a non-numeric segment
		// throws NumberFormatException; both are caught, and so is an unknown type, for which
		// getDeviceType returns null, leaving the result false.
		String[] deviceInfo = LID.split("_");
		boolean isSupport = false;
		try
		{
			int deviceTypeInt = Integer.valueOf(deviceInfo[1]);
			DeviceType deviceType = AppDataManager.getInstance().getDeviceType(deviceTypeInt);
			if(null != deviceType)
				isSupport = deviceType.onBoradingSupport(onBoardingType);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return isSupport;
	}
}
