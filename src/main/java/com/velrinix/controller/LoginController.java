/*
 * Drives the browser side of an OAuth2 authorization-code login. /QRLogin and /request render
 * pages from request data read by LoginService. /init and /vpnInit build the authorize request
 * with a callback made of https, the local address and the client id, and that callback lands on
 * /{client_id}. There the code is exchanged for an access token, using a client secret fetched
 * from the remote service, and the token is used to call /rest/username/otp; the reply is shown on
 * the token page.
 */
package com.velrinix.controller;

import com.velrinix.config.Config;
import com.velrinix.service.LoginService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class LoginController {
	
	private final Logger logger = LoggerFactory.getLogger(this.getClass());
	
	@Autowired
    private LoginService loginService;
	
	@RequestMapping("/QRLogin")
	public ModelAndView QrLogin(HttpServletRequest request){
		System.out.println("QR Login Request");
		TreeMap<String, Object> model = new TreeMap<String, Object>();
		String OAuth_ip_addr = loginService.getURL(request);
		
		// An empty address from getURL ends the request with the error view and code 400, before
		// any client data is read.
		if(OAuth_ip_addr.equals("")){
			model.put("code", "400");
        	model.put("msg", "Bad Request");
        	return new ModelAndView("error", model);
		}
		
		String client_id = loginService.getClientId(request);
		String enc_url = loginService.getEncryptedURL(client_id, OAuth_ip_addr);

		model.put("client_id", client_id);
		model.put("qr_code", enc_url);

		return new ModelAndView("qr_login", model);
	}
	
	@RequestMapping("/request")
	public ModelAndView login(HttpServletRequest request){
		System.out.println("Login Request");
		TreeMap<String, Object> model = new TreeMap<String, Object>();
		String OAuth_ip_addr = loginService.getURL(request);
		
		if(OAuth_ip_addr.equals("")){
			model.put("code", "400");
        	model.put("msg", "Bad Request");
        	return new ModelAndView("error", model);
		}
		
		String client_id = loginService.getClientId(request);
		String user_name = loginService.getUserName(request);
		String app_name = loginService.getAppName(request);
		String parent = loginService.getParent(request);
		
		logger.info("clinet_id: " + client_id);
		logger.info("user_name: " + user_name);
		logger.info("app_name: " + app_name);
		logger.info("parent: " + parent);

		model.put("client_id", client_id);
		model.put("user_name", user_name);
		model.put("app_name", app_name);
		model.put("parent", parent);

		return new ModelAndView("request", model);
	}
	
	@RequestMapping(value="/init", method = {RequestMethod.POST, RequestMethod.GET})
	public String init(Model model, @RequestParam String user_name, @RequestParam(value = "user_password", required = false) String user_password, @RequestParam String client_id, @RequestParam String app_name,
			@RequestParam String parent, HttpServletRequest request){
		System.out.println("WebSDK Init");
		// The callback path is the client id itself, which the /{client_id} mapping below serves,
		// and processToken rebuilds the same address as redirect_uri.
		String callBackUrl = Config.HTTPS + Config.LOCAL_IP_ADDRESS + "/" + client_id;
		String afterEncodeUrl = "";
		// UTF-8 is a charset every Java platform must support, so this catch is not reached in
		// practice.
		try {
			afterEncodeUrl = URLEncoder.encode(callBackUrl, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Every value is URL-encoded, so none of them can add parameters to the query.
		String url = "oauth/authorize?client_id="+ URLEncoder.encode(client_id, StandardCharsets.UTF_8) +"&redirect_uri="+ afterEncodeUrl +"&response_type=code&scope=qr&app_name="+ URLEncoder.encode(app_name, StandardCharsets.UTF_8)+"&parent="+URLEncoder.encode(parent, StandardCharsets.UTF_8)+ "&user_name="+ URLEncoder.encode(user_name, StandardCharsets.UTF_8);

		model.addAttribute("url", url);
		model.addAttribute("url", "oauth/authorize");
		// Each query part is also put in the model under its own name.
		model.addAttribute("client_id", client_id);
		model.addAttribute("redirect_uri", afterEncodeUrl);
		model.addAttribute("response_type", "code");
		model.addAttribute("scope", "qr");
		model.addAttribute("app_name", app_name);
		model.addAttribute("parent", parent);
		model.addAttribute("user_name", user_name);
		return "init";
	}
	
	/**
	 * Same as init, except the assembled query goes into redirectUrl, user_name comes before
	 * parent in it, and there is no password parameter.
	 */
	@RequestMapping(value="/vpnInit", method = {RequestMethod.POST, RequestMethod.GET})
	public String vpnInit(Model model, @RequestParam String user_name, @RequestParam String client_id, @RequestParam String app_name,
			@RequestParam String parent, HttpServletRequest request){
		System.out.println("VPN Init");
		String callBackUrl = Config.HTTPS + Config.LOCAL_IP_ADDRESS + "/" + client_id;
		String afterEncodeUrl = "";
		try {
			afterEncodeUrl = URLEncoder.encode(callBackUrl, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String redirectUrl = "oauth/authorize?client_id="+ URLEncoder.encode(client_id, StandardCharsets.UTF_8) +"&redirect_uri="+ afterEncodeUrl +"&response_type=code&scope=qr&app_name="+ URLEncoder.encode(app_name, StandardCharsets.UTF_8) + "&user_name="+ URLEncoder.encode(user_name, StandardCharsets.UTF_8) +"&parent="+URLEncoder.encode(parent, StandardCharsets.UTF_8);

		model.addAttribute("redirectUrl", redirectUrl);
		model.addAttribute("url", "oauth/authorize");
		model.addAttribute("client_id", client_id);
		model.addAttribute("redirect_uri", afterEncodeUrl);
		model.addAttribute("response_type", "code");
		model.addAttribute("scope", "qr");
		model.addAttribute("app_name", app_name);
		model.addAttribute("user_name", user_name);
		model.addAttribute("parent", parent);
		return "init";
	}
	
	/**
	 * The path variable matches any one-segment path. Spring prefers literal mappings such as
	 * /init and /request, so only otherwise unmapped paths land here. A request without code is
	 * rejected with 400 before this method runs.
	 */
	@RequestMapping(value="/{client_id}", method = {RequestMethod.POST, RequestMethod.GET})
	public String processToken(Model model, @PathVariable("client_id") String client_id, @RequestParam String code, HttpServletRequest request){
		System.out.println("Token Call Init");
		logger.info("Token Call Init");
		logger.info("Code: " + code);
		String AUTH_HOST = Config.HTTPS + Config.LOCAL_IP_ADDRESS;

		String tokenRequestUrl = AUTH_HOST + "/oauth/token";
		
		String V_FRONT_HOST = Config.HTTPS + Config.VFRONT_IP_ADDRESS;
		String secretKeyRequestUrl = V_FRONT_HOST + "/oauth.do?cmd=getClientSecret";
		// The secret is fetched on every call from the remote oauth.do endpoint by client id.
		String client_secret = loginService.getClientSecret(secretKeyRequestUrl, client_id);
		
		// Only whether a secret was found is printed; the value itself is masked as ****.
		System.out.println("client_secret: " + (client_secret != null ? "****" : null));
		logger.info("client_secret: " + (client_secret != null ? "****" : null));
		// redirect_uri must match the callback that init or vpnInit sent to the authorize
		// endpoint, as the authorization-code exchange requires. Both are https, the local
		// address, a slash and the client id.
		String params = "client_id="+ client_id + "&client_secret=" + client_secret + "&redirect_uri="+AUTH_HOST+"/"+ client_id +"&code=" + code + "&grant_type=authorization_code&scope=qr";

		String accessToken = loginService.getAccessToken(tokenRequestUrl, params, client_id, client_secret);
		
		System.out.println("AccessToken: " + (accessToken != null ? "****" : null));
		logger.info("AccessToken: " + (accessToken != null ? "****" : null));

		
		String requestUrl = AUTH_HOST + "/rest/username/otp";
		
		// The path matches the /rest/username/otp mapping in RestApiController, and the reply is
		// shown on the page as the message.
		String otp = loginService.getUserNameOTPUsingAccessToken(requestUrl, accessToken);
		model.addAttribute("message", otp);
		return "token";
	}

}
