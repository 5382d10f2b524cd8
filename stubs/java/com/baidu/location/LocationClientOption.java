// Stand-in for the Baidu location SDK's LocationClientOption: keeps the settings the app makes.
package com.baidu.location;

/**
 * Location settings. The stand-in client keeps them but reports the same fix whatever they say.
 */
public class LocationClientOption {

	String prodName;
	int priority;
	String addrType;
	String coorType;

	public void setProdName(String prodName) {
		this.prodName = prodName;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setAddrType(String addrType) {
		this.addrType = addrType;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}
}
