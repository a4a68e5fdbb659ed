/*
 * Sends a push message by POSTing the JSON from the inherited toJSON to the FCM HTTP send
 * endpoint, authenticated with the server key given to the constructor. Any failure is printed
 * rather than thrown. An FCMResponse is always built from the connection, which is null if the URL
 * could not be opened.
 */
package com.velrinix.common.fcmsender;

import java.io.DataOutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class FCMSender extends FCMNotification {

	private final String FCM_URL = "https://fcm.googleapis.com/fcm/send";
	private String FCM_SERVER_KEY;

	public FCMSender(String server_key) {
		FCM_SERVER_KEY = server_key;
	}

	public FCMResponse send(){
		System.out.println("FCMResponse : send() : data = "+toJSON());
		HttpsURLConnection connection = null;
		try{
			URL fcm_url = new URL(FCM_URL);
			connection = (HttpsURLConnection)fcm_url.openConnection();
			connection.setRequestMethod("POST");
			// The legacy FCM endpoint expects the server key in the form "key=<server key>" in
			// this header.
			connection.setRequestProperty("Authorization", "key=" + FCM_SERVER_KEY);
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setRequestProperty("CharSet","UTF-8");
			connection.setDoOutput(true);

			DataOutputStream output_stream = new DataOutputStream(connection.getOutputStream());
			output_stream.write(toJSON().getBytes("UTF-8"));
			output_stream.flush();
			output_stream.close();
			// reading the response code completes the request
			connection.getResponseCode();
		}catch (Exception e) {
			e.printStackTrace();
		}
		// This runs even after an exception, so FCMResponse may receive a connection that failed
		// or a null one.
		return new FCMResponse(connection);
	}
	
}
