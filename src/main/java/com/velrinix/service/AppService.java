package com.velrinix.service;

import com.velrinix.connection.HttpsConnection;

import java.util.HashMap;

import org.springframework.stereotype.Service;

/**
 * Hands the mobile app's commands on to the authentication server.
 */
@Service
public class AppService {

	/**
	 * Sends the map's cmd, with the rest of its parameters, as a classType command and returns the
	 * server's answer as it is.
	 */
	public String requestVfront_airPush(HashMap<String, String> requestParamMap, String classType) {
		HashMap<String, String> paramMap = new HashMap<String, String>(requestParamMap);
		String cmd = paramMap.remove("cmd");
		HttpsConnection httpsConnection = new HttpsConnection();
		return httpsConnection.requestVfrontConnection(httpsConnection.urlCreate(classType, cmd), httpsConnection.totalParamCreate(paramMap));
	}
}
