// Stand-in for the Baidu map SDK's BMapManager: the map engine; the stand-in needs no key and no engine.
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {

	public BMapManager(Context context) {
	}

	/**
	 * @param strKey the Baidu key (not checked)
	 * @param listener the real SDK's MKGeneralListener for key and network errors; the app passes null
	 */
	public boolean init(String strKey, Object listener) {
		return true;
	}

	public boolean start() {
		return true;
	}

	public boolean stop() {
		return true;
	}

	public void destroy() {
	}
}
