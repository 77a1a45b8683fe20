// Stands in for the phone's location service and AMap's positioning server behind AMapLocationClient (Robolectric shadow): from startLocation until stopLocation the listener gets, on the main thread at the option's interval, the city the host puts the phone in, or AMap's error for no Wi-Fi and cell information while there is none. The location permissions are not checked.
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = AMapLocationClient.class, isInAndroidSdk = false)
public class ShadowAMapLocationClient {

	/** The city the phone is in, as the host gives it; null: no fix. */
	public static String city;

	private final Handler main = new Handler(Looper.getMainLooper());
	private AMapLocationClientOption option = new AMapLocationClientOption();
	private AMapLocationListener listener;

	private final Runnable fix = new Runnable() {
		public void run() {
			AMapLocation location = new AMapLocation("lbs");
			if (city == null) {
				location.setErrorCode(AMapLocation.ERROR_CODE_FAILURE_NOWIFIANDAP);
			} else {
				location.setCity(city);
				location.setErrorCode(AMapLocation.LOCATION_SUCCESS);
			}
			// This stub reposts at the interval even when the option asks for one fix with
			// setOnceLocation(true). AMap then reports a single location and stops.
			main.postDelayed(this, option.getInterval());
			if (listener != null) {
				listener.onLocationChanged(location);
			}
		}
	};

	@Implementation
	protected void __constructor__(Context context) {
	}

	@Implementation
	protected void setLocationOption(AMapLocationClientOption option) {
		this.option = option;
	}

	@Implementation
	protected void setLocationListener(AMapLocationListener listener) {
		this.listener = listener;
	}

	@Implementation
	protected void startLocation() {
		main.removeCallbacks(fix);
		main.post(fix);
	}

	@Implementation
	protected void stopLocation() {
		main.removeCallbacks(fix);
	}

	@Implementation
	protected void onDestroy() {
		stopLocation();
		listener = null;
	}
}
