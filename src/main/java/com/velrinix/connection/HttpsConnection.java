/*
 * Builds command URLs on the authentication server, form-encodes parameters, and POSTs them over
 * HTTPS, returning the answer body as text. Callers pair urlCreate with totalParamCreate and pass
 * both to requestVfrontConnection. The class keeps no state between calls.
 */
package com.velrinix.connection;

import com.velrinix.config.Config;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StreamUtils;

/**
 * HTTPS calls to the authentication server (and to the portal itself).
 */
public class HttpsConnection {

	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	private static final int TIMEOUT_MILLIS = 10000;

	/**
	 * Example: urlCreate("portal", "AirPush.checkAirPush") gives Config.HTTPS + VFRONT_IP_ADDRESS
	 * + "/portal.do?cmd=AirPush.checkAirPush". cmd is not encoded, so it must already be URL-safe.
	 */
	public String urlCreate(String type, String cmd) {
		return Config.HTTPS + Config.VFRONT_IP_ADDRESS + "/" + type + ".do?cmd=" + cmd;
	}

	/**
	 * name=value pairs joined by "&", names and values URL-encoded; a null value is sent empty.
	 */
	public String totalParamCreate(HashMap<String, String> paramMap) {
		StringBuilder sb = new StringBuilder();
		try {
			// Pairs follow the map's iteration order, which is not fixed for a HashMap. A null map
			// throws NullPointerException.
			for (Map.Entry<String, String> entry : paramMap.entrySet()) {
				if (sb.length() > 0) {
					sb.append("&");
				}
				// Example: "kim & lee" becomes "kim+%26+lee".
				sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=");
				sb.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	/**
	 * POSTs params and returns the body, or "timeout" when the server does not answer.
	 */
	public String requestVfrontConnection(String url, String params) {
		HttpsURLConnection connection = null;
		try {
			// The cast needs an https URL. Any other scheme gives a ClassCastException, which is
			// not caught here.
			connection = (HttpsURLConnection) new URL(url).openConnection();
			// Connecting and reading may each wait up to 10 seconds before an IOException.
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			connection.setDoOutput(true);
			OutputStream output_stream = connection.getOutputStream();
			output_stream.write((params == null ? "" : params).getBytes("UTF-8"));
			output_stream.close();

			// Answers of 400 and above are read from the error stream, so the caller gets the
			// server's error body rather than "timeout".
			InputStream input_stream = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
			return input_stream == null ? "" : StreamUtils.copyToString(input_stream, StandardCharsets.UTF_8);
		} catch (IOException e) {
			logger.info("no answer from " + url + " : " + e);
			return "timeout";
		} finally {
			// Disconnects on every path, the timeout one included.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
