package de.dalnovan.sisframework.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import de.dalnovan.sisframework.SISConnectivity;

/**
 * Reads the state of the device.
 */
public class SISSystemUtils {

	/**
	 * @return the kind of network the device is connected to now: NONE without a connection,
	 *         UNKNOWN when the system does not tell
	 */
	@SuppressWarnings("deprecation")
	public static SISConnectivity getCurrentConnectivity(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null) {
			return SISConnectivity.UNKNOWN;
		}
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo == null || !networkInfo.isConnected()) {
			return SISConnectivity.NONE;
		}
		switch (networkInfo.getType()) {
			case ConnectivityManager.TYPE_WIFI:
				return SISConnectivity.WIFI;
			case ConnectivityManager.TYPE_MOBILE:
				return SISConnectivity.CELL;
			default:
				return SISConnectivity.UNKNOWN;
		}
	}
}
