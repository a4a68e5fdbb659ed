/*
 * Serves JSON endpoints under /api for the portal pages: forwarding portal requests, checking an
 * OTP for the logged-in user and issuing a QR code image link. The portal and OTP endpoints first
 * pass SessionManager's session check and answer {"success" : "false"} when it fails, while the QR
 * endpoint runs without that check. Results from LoginService arrive as JSON text and are parsed
 * with org.json before being returned or reshaped.
 */
package com.velrinix.controller;

import com.velrinix.common.SessionManager;
import com.velrinix.config.Config;
import com.velrinix.service.ApiService;
import com.velrinix.service.LoginService;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/api")
public class ApiController {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	@Autowired
	private LoginService loginService;

	@Autowired
	private ApiService apiService;

	// 일반 사용자  portal request
	@RequestMapping(value = "/portal")
	public @ResponseBody String requestVfront_portal(
			@RequestParam HashMap<String, String> requestParamMap,
			HttpServletRequest request) {

		//세션 체크
		if (!SessionManager.getInstance().SessionCheck(request)) {
			return "{\"success\" : \"false\"}";
		}

		// The service builds the whole response; this method only guards it with the session
		// check.
		return apiService.requestVfront_portal(requestParamMap, request);
	}

	@RequestMapping(value = "/otp/verify")
	public @ResponseBody String verifyOTP(@RequestParam String otp,
			HttpServletRequest request) {

		String result = "{\"success\" : \"false\"}";

		//세션 체크
		if (!SessionManager.getInstance().SessionCheck(request)){
			return result;
		}

		// The OTP is checked for the user named in the session, never for a name taken from the
		// request.
		String user_name = (String) request.getSession().getAttribute("user_name");

		boolean write_log = false;
		String resultString = loginService.authenticationRequest(user_name, otp, write_log);

		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(resultString);
			String success = (String) jsonObject.get("success");
			// Only a "true" success returns the service's own JSON and sets
			// provision_feature_phone to "Y" in the session. Any other answer, or a parse error,
			// leaves the default false response.
			if (success.equals("true")) {
				logger.info("OTP Verification success");
				request.getSession().setAttribute("provision_feature_phone", "Y");
				result = resultString;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}

	@RequestMapping(value = "/qrcode", method = { RequestMethod.GET, RequestMethod.POST }, produces = "text/html")
	public @ResponseBody
	String getQRCode(Model model, HttpServletRequest request,
			@RequestParam String client_id) {

		logger.info("QRCode API Request");

		// Needs Config.readConfigXml to have run first; a null address makes the replace call
		// below throw NullPointerException.
		String OAuth_ip_addr = Config.LOCAL_IP_ADDRESS;
		String enc_url = loginService.getEncryptedURL(client_id, OAuth_ip_addr);
		logger.info("enc_url: " + enc_url);
		String result = loginService.createQRCode(enc_url);
		logger.info("result: " + result);

		String resultString = "";

		// 응답 JSON (code, location)
		JSONObject jsonResult = new JSONObject();

		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(result);
			String success = (String) jsonObject.get("success");

			if (success.equals("true")) {
				jsonResult.put("code", enc_url);
				// Config.HTTPS is used unchanged as the prefix, and the literal ":8443" is removed
				// from the local address wherever it appears.
				String server = Config.HTTPS + Config.LOCAL_IP_ADDRESS.replace(":8443", "");
				String location = server + "/qrcode/";

				// The image name is a tail of enc_url. A 400-character value keeps characters from
				// index 128 on, which is 272 characters. A 200-character value keeps them from
				// index 64 on, which is 136 characters. A value of exactly 300 characters takes
				// the index-64 branch.
				if (enc_url.length() > 300) {
					location += enc_url.substring(128) + ".png";
				} else {
					location += enc_url.substring(64) + ".png";
				}

				logger.info("QRCode hash: " + enc_url);
				logger.info("location: " + location);

				jsonResult.put("location", location);

				String callback = request.getParameter("callback");

				// JSONP 콜백은 함수 이름 형식일 때만 사용
				if (callback == null || "".equals(callback)
						|| !callback.matches("[A-Za-z_$][A-Za-z0-9_$.]*")) {
					resultString = jsonResult.toString();
				} else {
					resultString = callback + "(" + jsonResult + ")";
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// An empty string comes back when QR creation does not report success or its JSON cannot
		// be parsed.
		return resultString;
	}
}
