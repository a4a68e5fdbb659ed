/*
 * Reads the status and body of a finished FCM request once, in the constructor, and judges from
 * them whether the message was accepted.
 */
package com.velrinix.common.fcmsender;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.springframework.util.StreamUtils;

/**
 * FCM's answer to a send: its status and body.
 */
public class FCMResponse {

	/**
	 * These defaults stay when the connection is null or reading the status throws, and isSuccess
	 * then gives false.
	 */
	private int status = -1;
	private String body = "";

	public FCMResponse(HttpsURLConnection connection) {
		if (connection == null) {
			return;
		}
		try {
			status = connection.getResponseCode();
			// Bodies of 4xx and 5xx answers come from the error stream, so the reason for a
			// refusal is kept as well.
			InputStream input_stream = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			body = input_stream == null ? "" : StreamUtils.copyToString(input_stream, StandardCharsets.UTF_8);
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("FCMResponse : status = " + status + ", body = " + body);
	}

	/**
	 * FCM accepted the message: status 200 and "success" 1 in the body.
	 */
	public boolean isSuccess() {
		try {
			// Example: status 200 with {"success":1} gives true, while {"success":0}, a non-JSON
			// body or status 401 gives false.
			return status == 200 && new JSONObject(body).optInt("success") > 0;
		} catch (Exception e) {
			return false;
		}
	}
}
