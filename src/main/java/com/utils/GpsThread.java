/*
 * A background thread with its own Looper that picks the best enabled location provider, waits for
 * a position, and reports it once to the caller's Handler. The report is a Message whose what is 0
 * (position found), 1 (provider off) or 2 (no position yet), with a Bundle holding the text,
 * latitude, longitude and address. The listener callbacks and run share the location fields and
 * message; updateWithNewLocation writes the fields and run copies them into the Bundle. After
 * sending, run removes the listener and blocks in Looper.loop until quit or CloseGPS ends it.
 */
package com.utils;

import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

public class GpsThread extends Thread implements Runnable {
	/**
	 * Public result fields that callers may read directly; they stay empty strings until the first
	 * non-null update.
	 */
	public String latLongStr = "";
	public String latitude = "";
	public String longitude ="";
	public String instantAddr = "";
	private long preTime; // the last saved timestamp
	private Location location;
	private LocationManager mLocationManager;
	private Handler myHandler;
	private volatile boolean isGPSClose = false;
	private Looper mLooper;
	private Message message;
	private int timeout;

	private LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			message.what = 0; // GPS is open
			updateWithNewLocation(location);
			Log.d("Thread Test", "*************************GPS IS OPEN!");
		}

		@Override
		public void onProviderDisabled(String provider) {
			message.what = 1; // GPS is closed
			Log.d("Thread Test", "*************************GPS IS CLOSED!");
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			message.what = 2; // status changed
		}
	};

	public GpsThread(LocationManager locationManager, Handler handler,
			int timeout) {
		mLocationManager = locationManager;
		myHandler = handler;
		this.timeout = timeout;
	}

	public Looper getLooper() {
		return mLooper;
	}

	public void quit() {
		isGPSClose = true;
		mLooper.quit();
	}

	private void updateWithNewLocation(Location slocation) {
		if (slocation != null) {
			latitude = Double.toString(slocation.getLatitude());
			longitude = Double.toString(slocation.getLongitude());
			// Speed is the distance from the previous fix divided by the whole seconds since
			// preTime. For example, 30 m in 10 s gives 3 m/s, shown as 10.8 km/h. It is 0 when
			// under a second has passed or there is no earlier fix.
			long subTime = (System.currentTimeMillis() - preTime) / 1000;
			float f = (subTime != 0 && location != null) ? location
					.distanceTo(slocation) / subTime : 0f;
			latLongStr = "纬度:" + latitude + "\n经度:" + longitude + "\n速度:" + f
					+ " m/s , " + f * 3.6 + " km/h";

			location = slocation;
			preTime = System.currentTimeMillis();
			
			com.utils.location loc = new com.utils.location();
			instantAddr = loc.GetLocation(latitude, longitude);
		} else {		
			// A null fix sets both texts to the same unavailable message and leaves latitude and
			// longitude at their previous values.
			latLongStr = "无法获取地理信息";
			instantAddr = "无法获取地理信息";
		}

		Log.v("updateWithNewLocation", ">>>>>>>>>>>>>>>>> " + latLongStr);
	}

	/**
	 * A negative timeout never expires and zero expires at once. A positive value counts down one
	 * per call, so 3 expires on the fourth call. Since each false result is followed by a
	 * one-second sleep, that is about timeout seconds of waiting.
	 */
	private boolean CheckTimeout() {
		boolean is = false;

		if (timeout < 0) {
			is = false;

		} else if (timeout == 0) {
			is = true;

		} else {
			timeout--;
		}

		return is;
	}

	@Override
	public void run() {
		// requestLocationUpdates delivers listener callbacks through the calling thread's Looper,
		// so one must be prepared before the request.
		Looper.prepare();
		mLooper = Looper.myLooper();

		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		// With enabledOnly set to true, getBestProvider returns null when no matching provider is
		// switched on.
		String provider = mLocationManager.getBestProvider(criteria, true);

		if (provider == null) {
			Log.v("GPS Thread Run", "provider is empty!!");
			// No provider is enabled: the handler is told GPS is closed, and the thread ends.
			myHandler.sendEmptyMessage(1);
			return;
		} else {
			Log.v("GPS Thread Run", provider);
		}

		int status = 0; // GPS is open
		while (!Thread.currentThread().isInterrupted() && !isGPSClose) {
			// Asks for updates at most every 1000 ms and only after at least 1 m of movement.
			mLocationManager.requestLocationUpdates(provider, 1000, 1,
					locationListener);
			location = mLocationManager.getLastKnownLocation(provider);
			// Polls the last known location once a second until a fix appears, CheckTimeout
			// expires, or the flag is set.
			while (location == null && !isGPSClose) {

				if (CheckTimeout() == false) {
					preTime = System.currentTimeMillis();
					mLocationManager.requestLocationUpdates(provider, 1000, 1,
							locationListener);
					location = mLocationManager.getLastKnownLocation(provider);
					updateWithNewLocation(location);
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				} else {
					isGPSClose = true;
					// No position by the timeout: GPS is closed (1) if the provider is off, else
					// there is no position yet (2).
					status = mLocationManager.isProviderEnabled(provider) ? 2 : 1;

					break;
				}

			}

			try {
				// what starts from status; the strings are refreshed from location, which is still
				// null after a timeout, before they go into the Bundle.
				message = new Message();
				message.what = status;
				updateWithNewLocation(location);

				Thread.sleep(4000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			Bundle data = new Bundle();
			data.putString("latLongString", latLongStr);
			data.putString("lat", latitude);
			data.putString("lng", longitude);
			data.putString("instantAddr", instantAddr); 
			message.setData(data);
			// A copy is sent, so later listener callbacks cannot change it.
			myHandler.sendMessage(Message.obtain(message));

			// After the listener is removed, loop blocks until the Looper quits. The outer while
			// then sees isGPSClose, which quit and CloseGPS set first, so the thread ends.
			stopGspListener();
			Looper.loop();
			Looper.myLooper().quit();

		}
	}

	/**
	 * Setting the flag also ends the polling loop if run is still waiting for a first fix.
	 */
	public void CloseGPS() {
		isGPSClose = true;
		// The thread waits in its message loop after reporting; ending that loop lets it end.
		if (mLooper != null)
			mLooper.quit();

	}

	public void stopGspListener() {
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(locationListener);
		}
	}

}
