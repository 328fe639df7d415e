package com.alnenex.common;

/**
 * What the phone tells the watch about itself: its battery level. It travels as the text from
 * getPackedData.
 */
public class PhoneData {
	private static int batteryLevel = -1;

	public static int getBatteryLevel() {
		return batteryLevel;
	}

	public static void setBatteryLevel(int batteryLevel) {
		PhoneData.batteryLevel = batteryLevel;
	}

	public static String getPackedData() {
		return String.valueOf(batteryLevel);
	}

	/**
	 * Text that does not parse returns false and changes nothing.
	 */
	public static boolean fillDataFromString(String packedData) {
		try {
			batteryLevel = Integer.parseInt(packedData);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
