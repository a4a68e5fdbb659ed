package com.velrinix.common.fcmsender;

import org.json.JSONObject;

/**
 * An FCM message: the device it goes to and its data.
 */
public class FCMNotification {

	private String to;
	private final JSONObject data = new JSONObject();

	public void setTo(String to) {
		this.to = to;
	}

	public void putData(String name, String value) {
		data.put(name, value);
	}

	public String toJSON() {
		JSONObject json = new JSONObject();
		json.put("to", to);
		json.put("priority", "high");
		json.put("data", data);
		return json.toString();
	}
}
