/*
 * Supports sign-in by reading the parameters of the request that Spring Security stored in the
 * session, and by POSTing AuthPortal and OAuth commands to the authentication server through one
 * HttpsConnection. Single-field reads go through field, so a timeout, unreadable JSON or an absent
 * field all come back as null. createQRCode works locally: it renders a payload such as the one
 * from getEncryptedURL into a PNG file under qrcode.
 */
package com.velrinix.service;

import com.velrinix.connection.HttpsConnection;

import java.io.File;
import java.nio.file.Paths;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.web.savedrequest.HttpSessionRequestCache;
import org.springframework.security.web.savedrequest.SavedRequest;
import org.springframework.stereotype.Service;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * Sign-in and QR login: reads the sign-in request that Spring Security saved before it showed the
 * login form, and asks the authentication server about users, codes and clients.
 */
@Service
public class LoginService {

	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	private static final String QR_CODE_DIR = "qrcode";

	private final HttpsConnection httpsConnection = new HttpsConnection();

	/**
	 * A null response is enough for reading: the cache looks the request up in the session and
	 * gives null when there is none.
	 */
	private SavedRequest savedRequest(HttpServletRequest request) {
		return new HttpSessionRequestCache().getRequest(request, null);
	}

	/**
	 * Gives "" when there is no saved request or no such parameter, and the first value when the
	 * parameter was sent several times.
	 */
	private String savedParameter(HttpServletRequest request, String name) {
		SavedRequest saved_request = savedRequest(request);
		String[] values = saved_request == null ? null : saved_request.getParameterValues(name);
		return values == null || values.length == 0 ? "" : values[0];
	}

	/**
	 * host:port of the saved sign-in request, or "" when the session holds none.
	 */
	public String getURL(HttpServletRequest request) {
		SavedRequest saved_request = savedRequest(request);
		if (saved_request == null) {
			return "";
		}
		String redirect_url = saved_request.getRedirectUrl();
		return redirect_url.replaceFirst("^[a-z]+://", "").replaceFirst("/.*$", "");
	}

	public String getClientId(HttpServletRequest request) {
		return savedParameter(request, "client_id");
	}

	public String getUserName(HttpServletRequest request) {
		return savedParameter(request, "user_name");
	}

	public String getAppName(HttpServletRequest request) {
		return savedParameter(request, "app_name");
	}

	public String getParent(HttpServletRequest request) {
		return savedParameter(request, "parent");
	}

	/**
	 * Returns the server's raw answer, which may be "timeout".
	 */
	private String requestPortal(String cmd, HashMap<String, String> paramMap) {
		return httpsConnection.requestVfrontConnection(httpsConnection.urlCreate("portal", cmd), httpsConnection.totalParamCreate(paramMap));
	}

	/**
	 * A "timeout" answer is not JSON and ends in the catch, giving null.
	 */
	private String field(String json, String name) {
		try {
			JSONObject jsonObject = new JSONObject(json);
			return jsonObject.has(name) ? jsonObject.getString(name) : null;
		} catch (JSONException e) {
			logger.info("unreadable answer: " + json);
			return null;
		}
	}

	/**
	 * The server's JSON on whether code is the user's current code; "success" is "true" or "false".
	 */
	public String authenticationRequest(String user_name, String code, boolean write_log) {
		HashMap<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("user_name", user_name);
		paramMap.put("code", code);
		// Sent as the text "true" or "false".
		paramMap.put("write_log", String.valueOf(write_log));
		return requestPortal("AuthPortal.authenticationRequest", paramMap);
	}

	public String getClientSecret(String url, String client_id) {
		HashMap<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("client_id", client_id);
		// A null here, whether for an unknown client or an unreachable server, is what
		// CustomClientDetailsService treats as no such client.
		return field(httpsConnection.requestVfrontConnection(url, httpsConnection.totalParamCreate(paramMap)), "client_secret");
	}

	public String getAccessToken(String url, String params, String client_id, String client_secret) {
		return field(httpsConnection.requestVfrontConnection(url, params), "access_token");
	}

	public String getUserNameOTPUsingAccessToken(String url, String access_token) {
		// The token goes into the body as is, without URL encoding.
		return field(httpsConnection.requestVfrontConnection(url, "access_token=" + access_token), "code");
	}

	public String requestCodeForVpn(String user_name) {
		HashMap<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("user_name", user_name);
		return field(requestPortal("AuthPortal.requestCodeForVpn", paramMap), "code");
	}

	/**
	 * The QR payload (a hex string) that the server makes for a login at ip_addr for client_id.
	 */
	public String getEncryptedURL(String client_id, String ip_addr) {
		HashMap<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("client_id", client_id);
		paramMap.put("ip_addr", ip_addr);
		return field(requestPortal("AuthPortal.getEncryptedURL", paramMap), "enc_url");
	}

	/**
	 * Draws enc_url into qrcode/NAME.png, NAME being the part of enc_url that ApiController gives
	 * as its location.
	 */
	public String createQRCode(String enc_url) {
		JSONObject result = new JSONObject();
		try {
			// Example: a 320-character enc_url is named by its last 192 characters, and a
			// 200-character one by its last 136. One shorter than 64 characters throws, as does
			// null, and the result is then "success" "false".
			String name = enc_url.length() > 300 ? enc_url.substring(128) : enc_url.substring(64);
			// The directory is relative to the process's working directory and is created on first
			// use. mkdirs does nothing when it already exists.
			new File(QR_CODE_DIR).mkdirs();
			// Encodes the whole enc_url, not just the name, as a 300 by 300 pixel PNG.
			MatrixToImageWriter.writeToPath(new QRCodeWriter().encode(enc_url, BarcodeFormat.QR_CODE, 300, 300), "png", Paths.get(QR_CODE_DIR, name + ".png"));
			result.put("success", "true");
		} catch (Exception e) {
			e.printStackTrace();
			result.put("success", "false");
		}
		// The caller gets only the success flag, not the file name.
		return result.toString();
	}

	/**
	 * The app's scan: data is "payload:user_name:code" in one path segment.
	 */
	public String qrScanRequest(String data) {
		HashMap<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("data", data);
		return requestPortal("AuthPortal.qrScanRequest", paramMap);
	}

	public String checkQrLogin(String data) {
		HashMap<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("data", data);
		return requestPortal("AuthPortal.checkQrLogin", paramMap);
	}
}
