/*
 * Answers POST calls under /rest with the name of the authenticated user. /rest/username returns
 * just the name, and /rest/username/otp also asks LoginService for a VPN code for that user. Both
 * reply with a JSON string whose success field is the string true, not a boolean.
 */
package com.velrinix.controller;

import com.velrinix.service.LoginService;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/rest")
public class RestApiController {

	private final Logger logger = LoggerFactory.getLogger(this.getClass());
	@Autowired
	private LoginService loginService;

	@RequestMapping(value="/username", method = RequestMethod.POST)
	public String GetUserName(HttpServletRequest request){
		System.out.println("API request using Access Token");
		logger.info("API request using Access Token");
		
		// getUserPrincipal is null when the request carries no authenticated user, so this
		// endpoint relies on authentication having already run.
		String user_name = request.getUserPrincipal().getName();
		JSONObject jsonObject = new JSONObject();
		
		try {
			
			jsonObject.put("success", "true");
			jsonObject.put("user_name", user_name);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jsonObject.toString();
	}
	
	@RequestMapping(value="/username/otp", method = RequestMethod.POST)
	public String GetUserNameOTP(HttpServletRequest request){
		System.out.println("API request using Access Token From VPN");
		logger.info("API request using Access Token From VPN");
		
		String user_name = request.getUserPrincipal().getName();
		String code = loginService.requestCodeForVpn(user_name);
		// Only whether a code was returned is logged; the code itself is masked.
		logger.info("code: " + (code != null ? "****" : null));

		JSONObject jsonObject = new JSONObject();
		
		try {
			
			jsonObject.put("success", "true");
			jsonObject.put("user_name", user_name);
			// A null code makes put drop the key, so the reply then has no code field.
			jsonObject.put("code", code);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jsonObject.toString();
	}
	
}
