// Stand-in for the Baidu location SDK's BDLocation: one fix (or failure) as LocationClient reports it.
package com.baidu.location;

/**
 * A location result. Only the members the app reads, and the setters LocationClient fills it with.
 */
public class BDLocation {

	/** 网络定位结果 (the real SDK's code for a network fix, with an address when asked for one). */
	public static final int TypeNetWorkLocation = 161;
	/** 服务端定位失败 (the real SDK's server error code); the app treats any type above 162 as failed. */
	public static final int TypeServerError = 167;

	private int locType;
	private double latitude;
	private double longitude;
	private String addrStr;

	public int getLocType() {
		return locType;
	}

	public void setLocType(int locType) {
		this.locType = locType;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	/** The address, or null when the fix has none. */
	public String getAddrStr() {
		return addrStr;
	}

	public void setAddrStr(String addrStr) {
		this.addrStr = addrStr;
	}
}
