/*
 * Each call to request starts a new thread. That thread opens the connection, writes the JSON body
 * when there is one, reads the whole answer into memory and parses it. The outcome is posted back
 * through the main-thread handler from GalveraConstants. Each call delivers exactly one success or
 * one failure, and a success is always preceded by one progress call.
 */
package com.galvera.Galvera.communication.api;

import com.galvera.Galvera.device.GalveraDeviceLog;
import com.galvera.Galvera.properties.GalveraConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * HTTP requests with a JSON body and a JSON object answer. The request runs on its own thread;
 * the listener hears the progress (bytes received) and the result on the main thread.
 */
public class GalveraAPI {

	public enum GalveraAPIRequestMethod {
		GET,
		POST
	}

	public static void request(final GalveraAPIRequestMethod method, final String url, final JSONObject data,
			final IGalveraAPIJSONObjectResponseListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setRequestMethod(method.name());
					connection.setConnectTimeout(10000);
					connection.setReadTimeout(10000);
					connection.setRequestProperty("Accept", "application/json");
					// A GET never sends a body even when data is given, and a POST with null data
					// is sent without one.
					if (method == GalveraAPIRequestMethod.POST && data != null) {
						connection.setDoOutput(true);
						connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
						OutputStream out = connection.getOutputStream();
						out.write(data.toString().getBytes("UTF-8"));
						out.close();
					}

					int status = connection.getResponseCode();
					// Statuses outside 2xx become an IOException and take the same failure path as
					// network errors; for example, a 404 reaches onAPIRequestFailure.
					if (status < 200 || status >= 300) {
						throw new IOException("HTTP " + status + " for " + method + " " + url);
					}

					InputStream in = connection.getInputStream();
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					for (int read; (read = in.read(buffer)) != -1; ) {
						body.write(buffer, 0, read);
					}
					in.close();
					final long received = body.size();
					// An answer that is not a JSON object, such as an array or an empty body,
					// throws here and is reported as a failure.
					final JSONObject response = new JSONObject(body.toString("UTF-8"));

					GalveraConstants.getHandlerForMainThread().post(new Runnable() {
						@Override
						public void run() {
							listener.onAPIRequestProgressed(received);
							listener.onAPIRequestSuccess(response);
						}
					});
				} catch (final Exception e) {
					GalveraDeviceLog.debug("Request failed: " + e);
					GalveraConstants.getHandlerForMainThread().post(new Runnable() {
						@Override
						public void run() {
							listener.onAPIRequestFailure(e);
						}
					});
				}
			}
		}).start();
	}
}
