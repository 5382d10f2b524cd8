// Stand-in for the Baidu location SDK's BDLocationListener callback interface.
package com.baidu.location;

public interface BDLocationListener {
	public void onReceiveLocation(BDLocation location);

	public void onReceivePoi(BDLocation poiLocation);
}
