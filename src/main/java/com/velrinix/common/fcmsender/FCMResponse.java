package com.velrinix.common.fcmsender;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * FCM's answer to a send: its status and body.
 */
public class FCMResponse {

	private int status = -1;
	private String body = "";

	public FCMResponse(HttpsURLConnection connection) {
		if (connection == null) {
			return;
		}
		try {
			status = connection.getResponseCode();
			InputStream input_stream = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while (input_stream != null && (read = input_stream.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			body = out.toString("UTF-8");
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
			return status == 200 && new JSONObject(body).optInt("success") > 0;
		} catch (Exception e) {
			return false;
		}
	}
}
