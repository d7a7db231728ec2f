package org.dralario.http;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One HTTP request of the app's API. It runs on the caller's thread and ends by handing itself to
 * the listener's notifyResponse, which routes the reply by REQUEST_ID. A request that fails (no
 * connection, an HTTP error status) gives a result that starts with "error".
 */
public class HttpRequest {

	public static int REQUEST_ID = 0;

	HttpListener listener;
	String result = "";

	public HttpRequest(HttpListener listener) {
		this.listener = listener;
	}

	public void request(String url) {
		result = send(url, "GET", null);
		listener.notifyResponse(this);
	}

	/** Posts data[0] as the request body. */
	public void post(String url, String[] data) {
		result = send(url, "POST", data[0]);
		listener.notifyResponse(this);
	}

	public String getResult() {
		return result;
	}

	private static String send(String url, String method, String body) {
		try {
			HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
			http.setRequestMethod(method);
			http.setConnectTimeout(15 * 1000);
			http.setReadTimeout(30 * 1000);
			if (body != null) {
				http.setDoOutput(true);
				OutputStream out = http.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			int status = http.getResponseCode();
			if (status >= 400) {
				http.disconnect();
				return "error " + status;
			}
			InputStream in = http.getInputStream();
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				text.write(buffer, 0, read);
			}
			in.close();
			return text.toString("UTF-8").trim();
		} catch (Exception e) {
			return "error " + e;
		}
	}
}
