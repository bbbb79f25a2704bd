/*
 * Sends one blocking GET to the configured geocoder with the point and a zh-CN language parameter.
 * It reads the whole body as UTF-8 and takes the formatted address of the first result. Any
 * network, status or parsing failure returns the fixed fallback text instead.
 */
package com.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a GPS point into an address with a reverse-geocoding web service, whose address is the
 * "cyx.geocoder" setting. Blocks on the network, so it runs on the GPS thread.
 */
public class location {
	public String GetLocation(String lat, String lng) {
		// Returned unchanged on every failure path, so callers always get a string.
		String addr = "无法获取地理信息";
		// Host.server sets this property in tests; otherwise the default URL is used.
		String geocoder = System.getProperty("cyx.geocoder", "http://maps.google.com/maps/api/geocode/json");
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet(geocoder + "?latlng=" + lat + "," + lng + "&language=zh-CN");

		try {
			HttpResponse rspEntity = httpclient.execute(httpget);
			int statusCode = rspEntity.getStatusLine().getStatusCode();
			if (HttpStatus.SC_OK == statusCode) {
				StringBuilder builder = new StringBuilder();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(rspEntity.getEntity()
								.getContent(), "UTF-8"));
				String line = reader.readLine();
				while (line != null) {
					builder.append(line);
					line = reader.readLine();
				}
				reader.close();

				Log.i("GetLocation", ">>>>>>" + builder.toString());
				JSONObject fatherObject = new JSONObject(builder.toString());
				// Only an "OK" answer carries results; the first one is the closest match.
				if (fatherObject.getString("status").equals("OK")) {
					// An OK answer with an empty results array throws JSONException here, and the
					// catch below turns that into the fallback.
					addr = fatherObject.getJSONArray("results").getJSONObject(0)
							.getString("formatted_address");
				}
			}
		} catch (ClientProtocolException e1) {
		} catch (IOException e) {
		} catch (JSONException e) {
			Log.v("JSONException", e.toString());
		}
		return addr;
	}
}
