/*
 * Builds the URLs of the AirPush commands on the authentication server, sends them, and copies the
 * answers into a shared result_map that also carries the outcome. A push runs in order: the user's
 * info, then the device (push_token, server_key), then a new record (index_key), then sendFCM,
 * which reads all three from result_map. Each add method that returns false has left result,
 * resultCode and resultDetail in result_map, so a failed step's error is what the map holds.
 */
package com.velrinix.service;

import com.velrinix.common.fcmsender.FCMSender;
import com.velrinix.connection.HttpsConnection;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * The steps of a push approval: the server's AirPush commands and the FCM message.
 */
@Service
public class AirPushService {

	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	private final HttpsConnection httpsConnection = new HttpsConnection();

	/**
	 * Decodes each value in place through its entry, so the caller's map changes. Null values are
	 * skipped, and "a%20b" and "a+b" both become "a b".
	 */
	public void decodeURL(Map<String, String> param_map) {
		try {
			for (Map.Entry<String, String> entry : param_map.entrySet()) {
				if (entry.getValue() != null) {
					entry.setValue(URLDecoder.decode(entry.getValue(), "UTF-8"));
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Overwrites any earlier result in the map, so the last error written is the one that stays.
	 */
	public void addErrorResult(Map<String, String> result_map, String code, String detail) {
		result_map.put("result", "false");
		result_map.put("resultCode", code);
		result_map.put("resultDetail", detail);
	}

	/**
	 * result, resultCode and resultDetail from the server's answer; an unreadable answer is a 521.
	 */
	public void addCommonResult(Map<String, String> result_map, String result_string) {
		// A non-JSON answer such as "timeout" throws here and becomes code 521 with no detail. An
		// answer without "result" counts as "false", and an absent resultCode or resultDetail is
		// stored as null.
		try {
			JSONObject json = new JSONObject(result_string);
			result_map.put("result", json.optString("result", "false"));
			result_map.put("resultCode", json.optString("resultCode", null));
			result_map.put("resultDetail", json.optString("resultDetail", null));
		} catch (JSONException e) {
			logger.info("unreadable answer: " + result_string);
			addErrorResult(result_map, "521", null);
		}
	}

	/**
	 * Returns false for a null or empty user_name without touching result_map. request_ip_address
	 * is copied even when absent, as null.
	 */
	public boolean addBaseInfo(Map<String, String> result_map, Map<String, String> param_map) {
		String user_name = param_map.get("user_name");
		if (user_name == null || "".equals(user_name)) {
			return false;
		}
		result_map.put("user_name", user_name);
		result_map.put("request_ip_address", param_map.get("request_ip_address"));
		return true;
	}

	/**
	 * Appends the named values after "&", since urlCreate already opened the query with cmd. A
	 * name absent from map is sent empty: insertAirPushURL for bob with no address gives
	 * ...cmd=AirPush.insertAirPush&user_name=bob&request_ip_address= (pair order may differ).
	 */
	private String airPushURL(String cmd, Map<String, String> map, String... names) {
		HashMap<String, String> paramMap = new HashMap<String, String>();
		for (String name : names) {
			paramMap.put(name, map.get(name));
		}
		return httpsConnection.urlCreate("portal", "AirPush." + cmd) + "&" + httpsConnection.totalParamCreate(paramMap);
	}

	public String selectRequestUserInfoURL(Map<String, String> result_map) {
		return airPushURL("selectRequestUserInfo", result_map, "user_name");
	}

	public String selectDeviceInfoURL(Map<String, String> result_map) {
		return airPushURL("selectDeviceInfo", result_map, "user_name");
	}

	public String insertAirPushURL(Map<String, String> result_map) {
		return airPushURL("insertAirPush", result_map, "user_name", "request_ip_address");
	}

	public String checkAirPushURL(Map<String, String> result_map) {
		return airPushURL("checkAirPush", result_map, "index_key");
	}

	public String validateResponseURL(Map<String, String> request_map) {
		return airPushURL("validateResponse", request_map, "index_key", "data", "hmac");
	}

	public String updateAirPushURL(Map<String, String> request_map) {
		return airPushURL("updateAirPush", request_map, "index_key", "push_status");
	}

	public String syncAirPushURL(Map<String, String> param_map) {
		return airPushURL("syncAirPush", param_map, "token");
	}

	public String validateAirPushURL(Map<String, String> request_map) {
		return airPushURL("validateAirPush", request_map, "index_key");
	}

	/**
	 * An unreachable server gives "timeout", which addCommonResult turns into 521.
	 */
	public String requestVfront(String url, String params) {
		return httpsConnection.requestVfrontConnection(url, params);
	}

	/**
	 * Copies the named fields of a successful answer into result_map; on failure leaves the
	 * server's error result there.
	 */
	private boolean addAnswer(Map<String, String> result_map, String result_string, String... names) {
		// Sets result first, so a refusal keeps the server's own resultCode and detail.
		addCommonResult(result_map, result_string);
		if (!"true".equals(result_map.get("result"))) {
			return false;
		}
		// Parsing again cannot fail here, since addCommonResult already read the same text as JSON
		// and found result "true".
		JSONObject json = new JSONObject(result_string);
		for (String name : names) {
			// Fields copied before a missing one stay in the map. The 521 detail names the missing
			// field, for example "server_key missing".
			if (!json.has(name)) {
				addErrorResult(result_map, "521", name + " missing");
				return false;
			}
			result_map.put(name, json.getString(name));
		}
		return true;
	}

	public boolean addRequestUserInfo(Map<String, String> result_map, String result_string) {
		return addAnswer(result_map, result_string, "user_name");
	}

	public boolean addDeviceInfo(Map<String, String> result_map, String result_string) {
		return addAnswer(result_map, result_string, "push_token", "server_key");
	}

	public boolean addInsertAirPushInfo(Map<String, String> result_map, String result_string) {
		return addAnswer(result_map, result_string, "index_key");
	}

	/**
	 * Needs server_key and push_token from addDeviceInfo and index_key from addInsertAirPushInfo
	 * to be in result_map already.
	 */
	public boolean sendFCM(Map<String, String> result_map) {
		FCMSender sender = new FCMSender(result_map.get("server_key"));
		sender.setTo(result_map.get("push_token"));
		sender.putData("index_key", result_map.get("index_key"));
		if (sender.send().isSuccess()) {
			return true;
		}
		addErrorResult(result_map, "521", "FCM refused the message");
		return false;
	}
}
