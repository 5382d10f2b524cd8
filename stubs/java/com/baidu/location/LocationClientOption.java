// Stand-in for the Baidu location SDK's LocationClientOption: takes the settings the app makes.
package com.baidu.location;

/**
 * Location settings. The stand-in client reports the same fix whatever they say, so they are not kept.
 */
public class LocationClientOption {

	public void setProdName(String prodName) {
	}

	public void setPriority(int priority) {
	}

	public void setAddrType(String addrType) {
	}

	public void setCoorType(String coorType) {
	}
}
