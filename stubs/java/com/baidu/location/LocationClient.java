// Stand-in for the Baidu location SDK's LocationClient: reports the position the 'stub.location' setting gives.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * A location device. The JVM system property {@code stub.location} holds the position as
 * "lat,lng[,address]" (for example "31.2304,121.4737,上海市黄浦区南京东路"); it is read each time a fix
 * is delivered. With the property absent the fix is a failure: locType
 * {@link BDLocation#TypeServerError} (167), latitude and longitude 0, no address.
 * <p>
 * Like the real SDK, results arrive later on the main thread: start() delivers one fix, and each
 * requestLocation() delivers another one second later (the real client's shortest request
 * interval). A fix goes to the listeners registered when it is delivered, and only while the client
 * is still started.
 */
public class LocationClient {

	/** JVM system property holding "lat,lng[,address]". */
	public static final String SETTING = "stub.location";

	private static final long REQUEST_INTERVAL = 1000;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private boolean started;

	private final Runnable deliver = new Runnable() {
		@Override
		public void run() {
			if (!started) {
				return;
			}
			BDLocation location = currentLocation();
			for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
				listener.onReceiveLocation(location);
			}
		}
	};

	public LocationClient(Context context) {
	}

	/** Does nothing; the stand-in reports the setting's position whatever the options. */
	public void setLocOption(LocationClientOption option) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	public void start() {
		if (!started) {
			started = true;
			handler.post(deliver);
		}
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(deliver);
	}

	public boolean isStarted() {
		return started;
	}

	/**
	 * Asks for one more fix.
	 * @return 0 when a fix will follow, 1 when the client is not started (the real SDK's codes)
	 */
	public int requestLocation() {
		if (!started) {
			return 1;
		}
		handler.removeCallbacks(deliver);
		handler.postDelayed(deliver, REQUEST_INTERVAL);
		return 0;
	}

	private static BDLocation currentLocation() {
		BDLocation location = new BDLocation();
		String setting = System.getProperty(SETTING);
		if (setting == null || setting.trim().length() == 0) {
			location.setLocType(BDLocation.TypeServerError);
			return location;
		}
		String[] parts = setting.split(",", 3);
		location.setLocType(BDLocation.TypeNetWorkLocation);
		location.setLatitude(Double.parseDouble(parts[0].trim()));
		location.setLongitude(Double.parseDouble(parts[1].trim()));
		if (parts.length > 2 && parts[2].trim().length() > 0) {
			location.setAddrStr(parts[2].trim());
		}
		return location;
	}
}
