/*
 * Drives a browser flow under /view for second-factor login and for enrolling a mobile app, card
 * OTP or feature phone, one handler per step. Most handlers call SessionManager to check the
 * session and the page step, then call a remote portal command through a new HttpsConnection
 * (urlCreate, then totalParamCreate, then requestVfrontConnection). Each then parses the JSON
 * reply and returns a tile view name ending in ".twoAuth_tiles", or a redirect. The steps share
 * state through the HTTP session: user_name, client_id, app_name, parent, provision_type and
 * os_type are written by early steps and read by later ones. The session attribute before_page
 * records the step just taken. A failed session check usually leads to timeOut, and a parse error
 * or an unsuccessful reply usually leads to invalidAccess.
 */
package com.velrinix.controller;

import com.velrinix.common.SessionManager;
import com.velrinix.config.Config;
import com.velrinix.connection.HttpsConnection;
import com.velrinix.service.ApiService;
import com.velrinix.service.LoginService;
import com.sun.org.apache.xml.internal.security.utils.Base64;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * Every handler path below is relative to /view, but a redirect target with a leading slash, such
 * as "redirect:/vpnInit", resolves from the application root.
 */
@Controller
@RequestMapping("/view")
public class ViewController {
	
	private final Logger logger = LoggerFactory.getLogger(this.getClass());
	
	/**
	 * Used only by mainMenu, to build the encrypted QR URL, and by authSuccess, to verify the OTP.
	 */
	@Autowired
	LoginService loginService;
	
	/**
	 * Used only by startFeaturePhone, which passes a whole parameter map to the portal instead of
	 * building a query string itself.
	 */
	@Autowired
	private ApiService apiService;
	
	/**
	 * vpn initialize process, redirect page
	 * @param model
	 * @param user_name
	 * @param parent
	 * @param client_id
	 * @param app_name
	 * @param request
	 * @return
	 */
	@RequestMapping(value = "/redirectVPN")
	public String redirectVPN(Model model, @RequestParam String user_name, @RequestParam String parent,  @RequestParam String client_id, @RequestParam String app_name, HttpServletRequest request){
		// Becomes invalidAccess when the portal reply is not a success or cannot be parsed, so the
		// view is either redirectVPN.twoAuth_tiles or invalidAccess.twoAuth_tiles.
		String page = "redirectVPN";
		String urlString = "";
		String totalParam = "";
		String resultString = "";
		HashMap<String, String> paramMap = new HashMap<String, String>();
		HttpsConnection httpsConnection = new HttpsConnection();
		try{
			// activation 키 정보를 얻기 위해 portal 조회.
			urlString = httpsConnection.urlCreate("portal", "AuthPortal.redirect");
			// Only user_name is sent to the portal; client_id and app_name are kept only in the
			// session, for onepassCheck to forward later.
			paramMap.put("user_name", user_name);
			totalParam = httpsConnection.totalParamCreate(paramMap);
			resultString = httpsConnection.requestVfrontConnection(urlString,totalParam);
			System.out.println(resultString);
			JSONObject jsonObject = new JSONObject(resultString);
			// JSONObject.get throws JSONException when the key is absent, so a reply without
			// success ends in the catch below rather than at the comparison.
			String result = (String)jsonObject.get("success");
			if("true".equals(result)){
				// Marks redirectVPN as the completed step, which is the state that the step check
				// in onepassCheck is called against.
				request.getSession().setAttribute("before_page", "redirectVPN");
				request.getSession().setAttribute("user_name", user_name);
				request.getSession().setAttribute("client_id", client_id);
				request.getSession().setAttribute("app_name", app_name);
				// The activation code goes both into the session, for later requests, and into the
				// model, for the page rendered now.
				request.getSession().setAttribute("activation_code", jsonObject.get("activation_code"));
				model.addAttribute("activation_code", jsonObject.get("activation_code"));
			} else page = "invalidAccess";
		}catch(JSONException e){
			e.printStackTrace();
			page = "invalidAccess";
		}	
		return page + ".twoAuth_tiles";	
	}
	
	
	
	/**
	 * OnePass 인증 확인로직 실행
	 * @param model
	 * @param request
	 * @param requestParamMap
	 * @param redirectAttributes
	 * @return
	 */
	@RequestMapping(value = "/onepassCheck")
	public String checkConfig(Model model, HttpServletRequest request
			,@RequestParam HashMap<String,String> requestParamMap,RedirectAttributes redirectAttributes){
		
		String nextPage = "invalidAccess";
		HttpSession session = request.getSession();
		HttpsConnection httpsConnection = new HttpsConnection();
		String urlString = "";
		String totalParam = "";
		String resultString = "";
		HashMap<String, String> paramMap = new HashMap<String, String>();
		
		//1. 페이지 단계 체크
		if(!SessionManager.getInstance().validationPageStep(request, "onepassCheck")){
			// The step check comes before any session write, so a rejected request leaves the
			// stored user_name and parent unchanged.
			System.out.println("TwoAuthController: onepassCheck: Invalid Access - session is null.");
			return "invalidAccess.twoAuth_tiles";
		}
		
		// These overwrite the session values with the request parameters before the portal is
		// asked, so they stay changed even if the check then fails.
		session.setAttribute("parent", requestParamMap.get("parent"));
		session.setAttribute("user_name", requestParamMap.get("user_name"));
		
		JSONObject jsonObject=null;
		try{
			//2. vfront API 호출 인증로직실행
			urlString = httpsConnection.urlCreate("portal", "AuthPortal.onepassCheck");
			// The portal verifies the code typed by the user against this user_name; a missing
			// parameter is put into the map as null.
			paramMap.put("user_name", requestParamMap.get("user_name"));
			paramMap.put("code", requestParamMap.get("code"));
			totalParam = httpsConnection.totalParamCreate(paramMap);
			resultString = httpsConnection.requestVfrontConnection(urlString,totalParam);
			logger.info("resultString : : "+resultString);
			jsonObject = new JSONObject(resultString);
			String result = (String)jsonObject.get("success");
			// Any value other than the string "true", including a JSON boolean, takes the failure
			// branch.
			if("true".equals(result))
			{
				nextPage = (String)jsonObject.get("nextPage");
				// RedirectAttributes.addAttribute values are appended as query parameters to the
				// redirect URL. The app_name and client_id values come from the session written by
				// redirectVPN; user_name and parent come from this request.
				redirectAttributes.addAttribute("user_name",requestParamMap.get("user_name"));
				redirectAttributes.addAttribute("app_name",session.getAttribute("app_name"));
				redirectAttributes.addAttribute("client_id",session.getAttribute("client_id"));
				redirectAttributes.addAttribute("parent",requestParamMap.get("parent"));
				// The step is recorded only on success, so a failed attempt leaves before_page as
				// it was.
				request.getSession().setAttribute("before_page", "onepassCheck");
				//3. 리다이렉션을 위한 3rd party에 필요한 VPN 정보 작성.
				jsonObject.put("realm", requestParamMap.get("realm"));
			}
			else 
			{
				logger.info("onepassCheck : jsonObject : : success false");
				return "invalidAccess.twoAuth_tiles";
			}			
		}catch(JSONException e){
			e.printStackTrace();
			// jsonObject is still null here when the reply itself failed to parse, and holds the
			// parsed reply when only a later key lookup failed.
			logger.info("onepassCheck : jsonObject : : "+jsonObject);
			logger.info("onepassCheck : redirectAttributes : : "+redirectAttributes.toString());
			return "invalidAccess.twoAuth_tiles";
		}
		// Uses a leading slash, so the target is /vpnInit at the root, not under /view.
		return "redirect:/vpnInit";
	}
	
	/**
	 * 3rd party redirection.
	 * onepass 관련 초기값들을 check하고 session에 할당한다.
	 * @param model
	 * @param user_name
	 * @param client_id
	 * @param app_name
	 * @param parent
	 * @param request
	 * @return
	 */
	@RequestMapping(value = "/redirect")
	public String redirect(Model model, @RequestParam String user_name,@RequestParam String client_id,  @RequestParam String app_name, @RequestParam String parent,  HttpServletRequest request){
		// The page name doubles as the before_page value written on success.
		String page = "redirect";
		String urlString = "";
		String totalParam = "";
		String resultString = "";
		HashMap<String, String> paramMap = new HashMap<String, String>();
		HttpsConnection httpsConnection = new HttpsConnection();
		
		try{
			// Starts the third-party flow; the portal receives user_name, client_id and app_name,
			// while parent is only stored in the session.
			urlString = httpsConnection.urlCreate("portal", "AuthPortal.thirdPartyStart");
			paramMap.put("user_name", user_name);
			paramMap.put("client_id", client_id);
			paramMap.put("app_name", app_name);
			totalParam = httpsConnection.totalParamCreate(paramMap);
			resultString = httpsConnection.requestVfrontConnection(urlString,totalParam);
			logger.info("redirect : resultString"+ resultString);
			JSONObject jsonObject = new JSONObject(resultString);
			String result = (String)jsonObject.get("success");
			if(result.equals("true")){
				// The provision value is read as a String and is stored as provision_YN in the
				// session and in the model. The check below compares it with "Y".
				String provision_YN = (String) jsonObject.get("provision");
				if("Y".equals(provision_YN)){
					//TODO: 3rd party의 request객체로 부터 request_param_map을 받는 로직 구현.
				}
				request.getSession().setAttribute("user_name", user_name);
				request.getSession().setAttribute("client_id", client_id);
				request.getSession().setAttribute("app_name", app_name);
				request.getSession().setAttribute("parent", parent);
				request.getSession().setAttribute("provision_YN", provision_YN);
				// Records "redirect" as the finished step. Right after this, the session's
				// inactivity timeout is shortened for all later steps.
				request.getSession().setAttribute("before_page", page);
				//session valid time 5min
				request.getSession().setMaxInactiveInterval(300);
				model.addAttribute("provision_YN", provision_YN);
			} else{
				page = "invalidAccess";
			}
		}catch(JSONException e){
			e.printStackTrace();
			page = "invalidAccess";
		}
		return page + ".twoAuth_tiles";
	}
	
	/*
	 * 프로비전 시작 
	 */
	@RequestMapping(value = "/provisionStart")
	public String provisionStart(Model model,HttpServletRequest request){
		String page = "provisionStart";
		// Only the session check runs here; no page step is validated, so this page can be entered
		// from any step while the session is valid.
		if(SessionManager.getInstance().SessionCheck(request)){ 
			request.getSession().setAttribute("before_page", page);
		}else{
			page = "timeOut";
		}
		return page + ".twoAuth_tiles";
	}
	
	//mobile apk 설치방법 - sms, QR
	@RequestMapping(value = "/provisionType")
	public String provisionType(Model model,HttpServletRequest request){
		String page = "provisionType";
		if(SessionManager.getInstance().SessionCheck(request)){ 
			//pageStep check
			if(!SessionManager.getInstance().validationPageStep(request, "provisionType")){
				System.out.println("ViewController: Invalid Access - beforePage is invalid.");
				return "invalidAccess.twoAuth_tiles";
			}
			// before_page is written before the portal call, so it stays "provisionType" even when
			// the page later turns into invalidAccess.
			request.getSession().setAttribute("before_page", page);
			
			String urlString = "";
			String totalParam = "";
			String resultString = "";
			// Stays "N" only as a local default; the model gets cardOTP_flag only when the reply
			// holds a success key.
			String cardOTP_flag = "N";
			String user_name = (String) request.getSession().getAttribute("user_name");
			HashMap<String, String> paramMap = new HashMap<String, String>();
			HttpsConnection httpsConnection = new HttpsConnection();
			
			//portal properties : (cardOTP)
			try{
				urlString = httpsConnection.urlCreate("portal", "AuthPortal.getMainPageInfo");
				paramMap.put("user_name", user_name);
				totalParam = httpsConnection.totalParamCreate(paramMap);
				resultString = httpsConnection.requestVfrontConnection(urlString,totalParam);
				System.out.println(resultString);
				
				// Execution goes on after this; the literal "timeout" then fails to parse as JSON,
				// and the catch sets invalidAccess again.
				if("timeout".equals(resultString)) page = "invalidAccess";
				
				JSONObject jsonObject = new JSONObject(resultString);
				// Only the presence of the success key is tested, so a reply with success "false"
				// still counts as a result here.
				Boolean result= jsonObject.has("success");
				if(result){
					// page is still "provisionType" at this point, and that name is what the
					// parser receives.
					cardOTP_flag= Config.portal_config_parser(page, jsonObject);
					model.addAttribute("cardOTP_flag",cardOTP_flag);
				} else page = "invalidAccess";
			}catch(JSONException e){
				e.printStackTrace();
				page = "invalidAccess";
			}
			
		} else page = "timeOut";
		return page + ".twoAuth_tiles";
	}
	
	@RequestMapping(value = "/osType/{provision_type}")
	public String osType(@PathVariable("provision_type") String provision_type,Model model,HttpServletRequest request) {
		String page = "osType";
		HashMap<String, String> paramMap = new HashMap<String, String>();
		// Read before the session check, so it may be null; it is used only after the check
		// passes.
		String user_name = (String) request.getSession().getAttribute("user_name");
		HttpsConnection httpsConnection = new HttpsConnection();
		if(SessionManager.getInstance().SessionCheck(request)){
			
			if(!SessionManager.getInstance().validationPageStep(request, "osType")){
				System.out.println("ViewController: Invalid Access - beforePage is invalid.");
				return "invalidAccess.twoAuth_tiles";
			}
			
			// Asks the portal whether a mobile license is still available for this user.
			String urlString = httpsConnection.urlCreate("portal", "AuthPortal.checkVelriNixMobileLicense");
			paramMap.put("user_name", user_name);
			String totalParam = httpsConnection.totalParamCreate(paramMap);
			String resultString = httpsConnection.requestVfrontConnection(urlString,totalParam);
			logger.info("mainMenu resultString : "+resultString);
			JSONObject jsonObject = new JSONObject(resultString);
			// getString throws JSONException if success is missing. This method has no catch, so
			// the exception leaves the handler.
			if("false".equals(jsonObject.getString("success"))){
				logger.info("mainMenu license check jsonObject.getString('license_total') : "+jsonObject.getString("license_total"));
				// When success is "false", the user goes to licenseFull, and the step and
				// provision_type are not recorded.
				return "redirect:/view/licenseFull";
			}
			
			
			request.getSession().setAttribute("before_page", page);
			// The path value, for example "sms" or "qr", is stored for appInstall to choose its
			// install page.
			request.getSession().setAttribute("provision_type", provision_type);
		} else page = "timeOut";
		return page + ".twoAuth_tiles";
	}
	
	@RequestMapping(value = "/appInstall/{os_type}")
	public String appInstall(@PathVariable("os_type") String os_type,Model model,HttpServletRequest request) {
		// Stays invalidAccess unless provision_type is sms or qr, ignoring case.
		String page = "invalidAccess";
		if(SessionManager.getInstance().SessionCheck(request)){
			
			//pageStep check
			if(!SessionManager.getInstance().validationPageStep(request, "appInstall")){
				System.out.println("ViewController: Invalid Access - beforePage is invalid.");
				return "invalidAccess.twoAuth_tiles";
			}
			
			// osType must have run first in this session, because toLowerCase is called on this
			// value without a null check.
			String provision_type	= (String) request.getSession().getAttribute("provision_type");
			HttpsConnection httpsConnection = new HttpsConnection();
			String urlString = "";
			String totalParam = "";
			String user_name = (String) request.getSession().getAttribute("user_name");
			System.out.println("appInstall user_name ::: "+user_name);
			String resultString = "";
			HashMap<String, String> paramMap = new HashMap<String, String>();
			
			if("sms".equals(provision_type.toLowerCase())){
				page = "smsInstall";
			} else if("qr".equals(provision_type.toLowerCase())){
				page = "qrInstall";
			}
			
			try{
				// Only the exact lower-case values ios and android lead to the portal call; any
				// other os_type gives invalidAccess.
				if("ios".equals(os_type) || "android".equals(os_type)){
					// The portal address is built from Config.HTTPS plus Config.LOCAL_IP_ADDRESS,
					// turned into bytes with the platform default charset, and Base64-encoded so
					// it travels as one parameter value.
					String encode_portal_ip = Base64.encode((Config.HTTPS+Config.LOCAL_IP_ADDRESS).getBytes());
					urlString = httpsConnection.urlCreate("portal", "AuthPortal.sendAirMobileAppInstallSms");
					paramMap.put("user_name", user_name);
					paramMap.put("os_type", os_type);
					paramMap.put("portal_ip", encode_portal_ip);
					totalParam = httpsConnection.totalParamCreate(paramMap);
					System.out.println("params : "+totalParam);
					resultString = httpsConnection.requestVfrontConnection(urlString,totalParam);
					JSONObject jsonObject = new JSONObject(resultString);
					System.out.println("resultString : "+resultString);
					// As in provisionType, only the presence of success is tested, not its value.
					Boolean result= jsonObject.has("success");
					if(result){
						request.getSession().setAttribute("os_type", os_type);
					}else page = "invalidAccess";
				} else page = "invalidAccess";
			}catch(JSONException e){
				e.printStackTrace();
				page = "invalidAccess";
			}
			// os_type is added to the model and the page is stored as before_page on every path,
			// including invalidAccess.
			model.addAttribute("os_type", os_type);
			request.getSession().setAttribute("before_page", page);
			paramMap.clear();
			
		} else page = "timeOut";
		return page + ".twoAuth_tiles";
	}
	
	@RequestMapping(value = "/qrProvision")
	public String qrProvision(Model model,HttpServletRequest request) {
		String page = "qrProvision";
		
		// Unlike its sibling steps, a failed session check here leads to invalidAccess, not to
		// timeOut.
		if(SessionManager.getInstance().SessionCheck(request)){
			String urlString = "";
			String totalParam = "";
			
			//pageStep check
			if(!SessionManager.getInstance().validationPageStep(request, "qrProvision")){
				System.out.println("ViewController: Invalid Access - beforePage is invalid.");
				return "invalidAccess.twoAuth_tiles";
			}
			
			String user_name = (String) request.getSession().getAttribute("user_name");
			String resultString="";
			HashMap<String, String> paramMap = new HashMap<String, String>();		
			HttpsConnection httpsConnection = new HttpsConnection();
			
			try{
				String encode_portal_ip = Base64.encode((Config.HTTPS+Config.LOCAL_IP_ADDRESS).getBytes());
				// Same encoded portal address as in appInstall, sent to the QR provisioning
				// command instead.
				urlString = httpsConnection.urlCreate("portal", "Provision.qrAirMobileProvision");
				paramMap.put("user_name", user_name);
				paramMap.put("portal_ip", encode_portal_ip);
				totalParam = httpsConnection.totalParamCreate(paramMap);
				System.out.println("checkClientId : "+urlString+totalParam);
				resultString = httpsConnection.requestVfrontConnection(urlString,totalParam);
				System.out.println("qrProvision resultString" + resultString);
				JSONObject jsonObject = new JSONObject(resultString);
				String result = (String)jsonObject.get("success");
				if("true".equals(result)){
					request.getSession().setAttribute("before_page", page);
					// The reply's enc_url becomes the model's qr_code, which the QR page displays;
					// before_page is set only on this success path.
					model.addAttribute("qr_code", jsonObject.get("enc_url"));
				}
				else page = "invalidAccess";
			}catch(JSONException e){
				e.printStackTrace();
				page = "invalidAccess";
			}
			
		} else page = "invalidAccess";
		
		return page + ".twoAuth_tiles";
	}
	
	@RequestMapping(value = "/smsProvision")
	public String smsProvision(Model model,HttpServletRequest request) {
		String page = "smsProvision";
		if(SessionManager.getInstance().SessionCheck(request)){
			
			//pageStep check
			if(!SessionManager.getInstance().validationPageStep(request, "smsProvision")){
				System.out.println("ViewController: Invalid Access - beforePage is invalid.");
				return "invalidAccess.twoAuth_tiles";
			}
			String urlString = "";
			String totalParam = "";
			String user_name = (String) request.getSession().getAttribute("user_name");
			String resultString="";
			HashMap<String, String> paramMap = new HashMap<String, String>();		
			HttpsConnection httpsConnection = new HttpsConnection();
	
			try{
				String encode_portal_ip = Base64.encode((Config.HTTPS+Config.LOCAL_IP_ADDRESS).getBytes());
				// The SMS provisioning command gets the same user_name and encoded portal address
				// as the QR command.
				urlString = httpsConnection.urlCreate("portal", "Provision.sendAirMobileProvisionSms");
				paramMap.put("user_name", user_name);
				paramMap.put("portal_ip", encode_portal_ip);
				totalParam = httpsConnection.totalParamCreate(paramMap);
				System.out.println("checkClientId : "+urlString+totalParam);
				resultString = httpsConnection.requestVfrontConnection(urlString,totalParam);
				System.out.println(resultString);
				JSONObject jsonObject = new JSONObject(resultString);
				String result = (String)jsonObject.get("success");
				if("true".equals(result)){
					request.getSession().setAttribute("before_page", page);
					// The lifetime value is passed to the view unchanged, with no conversion or
					// range check.
					model.addAttribute("sms_provision_life_time",jsonObject.get("sms_provision_life_time"));
				}
				else page = "invalidAccess";
			}catch(JSONException e){
				e.printStackTrace();
				page = "invalidAccess";
			}
		} else page = "timeOut";
		return page + ".twoAuth_tiles";
	}

  
	
	@RequestMapping(value = "/cardOtpComplete")
	public String cardOtpComplete(Model model,HttpServletRequest request) {
		String page = "cardOtpComplete";
		// The three card OTP pages below share this same pattern: session check, step check, then
		// record the page. None of them calls the portal.
		if(SessionManager.getInstance().SessionCheck(request)){
			
			//pageStep check
			if(!SessionManager.getInstance().validationPageStep(request, "cardOtpComplete")){
				System.out.println("ViewController: Invalid Access - beforePage is invalid.");
				return "invalidAccess.twoAuth_tiles";
			}
			
			request.getSession().setAttribute("before_page", page);
		} else page = "timeOut";
		
		return page + ".twoAuth_tiles";
	}
	
	
	@RequestMapping(value = "/cardOtpInstall")
	public String cardOtpInstall(Model model,HttpServletRequest request) {
		String page = "cardOtpInstall";
		if(SessionManager.getInstance().SessionCheck(request)){
			
			//pageStep check
			if(!SessionManager.getInstance().validationPageStep(request, "cardOtpInstall")){
				System.out.println("ViewController: Invalid Access - beforePage is invalid.");
				return "invalidAccess.twoAuth_tiles";
			}
			
			request.getSession().setAttribute("before_page", page);
		} else page = "timeOut";
		
		return page + ".twoAuth_tiles";
	}
	
	
	
	
	@RequestMapping(value = "/cardOtpProvision")
	public String cardOtpProvision(Model model,HttpServletRequest request) {
		String page = "cardOtpProvision";
		if(SessionManager.getInstance().SessionCheck(request)){
			
			//pageStep check
			if(!SessionManager.getInstance().validationPageStep(request, "cardOtpProvision")){
				System.out.println("ViewController: Invalid Access - beforePage is invalid.");
				return "invalidAccess.twoAuth_tiles";
			}
			
			request.getSession().setAttribute("before_page", page);
		} else page = "timeOut";
		
		return page + ".twoAuth_tiles";
	}
	
	@RequestMapping(value = "/mainMenu")
	public String mainMenu(Model model,HttpServletRequest request) {
		String page = "mainMenu";
		if(SessionManager.getInstance().SessionCheck(request)){
			//pageStep check
			if(!SessionManager.getInstance().validationPageStep(request, "mainMenu")){
				System.out.println("ViewController: Invalid Access - beforePage is invalid.");
				return "invalidAccess.twoAuth_tiles";
			}
			String urlString = "";
			String totalParam = "";
			String resultString = "";
			// All three values come from the session filled in by the earlier steps; any of them
			// may be null if those steps were skipped.
			String app_name = (String) request.getSession().getAttribute("app_name");
			String client_id = (String) request.getSession().getAttribute("client_id");
			String config_result = "";
			String user_name = (String) request.getSession().getAttribute("user_name");
			HashMap<String, String> paramMap = new HashMap<String, String>();
			logger.info("mainMenu app_name : "+app_name);
			logger.info("mainMenu client_id : "+client_id);
			logger.info("mainMenu user_name : "+user_name);
			HttpsConnection httpsConnection = new HttpsConnection();
			try{
				urlString = httpsConnection.urlCreate("portal", "AuthPortal.getMainPageInfo");
				paramMap.put("user_name", user_name);
				totalParam = httpsConnection.totalParamCreate(paramMap);
				resultString = httpsConnection.requestVfrontConnection(urlString,totalParam);
				logger.info("mainMenu resultString : "+resultString);
				JSONObject jsonObject = new JSONObject(resultString);
				
				Boolean result= jsonObject.has("success");
				// Both client_id and user_name must be present; otherwise the page is
				// invalidAccess whatever the reply says.
				if(!(client_id == null || user_name==null)){
					//if login success
					if(result){
						config_result = Config.portal_config_parser(page, jsonObject);
						// The QR URL is built from client_id and the local IP. It is computed
						// before the branch below but is shown only when at least one method is
						// already registered.
						String enc_url =loginService.getEncryptedURL(client_id, Config.LOCAL_IP_ADDRESS);
						System.out.println("config_result: " +config_result);
						
						// Written early and then overwritten at the end of the try block with the
						// final page, which may be provisionStart.
						request.getSession().setAttribute("before_page", page);
						
						model.addAttribute("config_result",config_result);
						model.addAttribute("velrinix_mobile_provision",jsonObject.get("velrinix_mobile_provision"));
						model.addAttribute("feature_phone_provision",jsonObject.get("feature_phone_provision"));
						// The values are compared with the string "false". For example, a reply
						// holding "false" for the mobile app, the hardware OTP and the feature
						// phone sends the user to provisionStart.tiles instead of the menu, while
						// a JSON boolean false does not match.
						if("false".equals(jsonObject.get("velrinix_mobile_provision")) &&
					   	   "false".equals(jsonObject.get("hardware_otp_regist")) && "false".equals(jsonObject.get("feature_phone_provision")) ){
							page="provisionStart";
						} else {
							model.addAttribute("hardware_otp_regist",jsonObject.get("hardware_otp_regist"));
							model.addAttribute("qr_code", enc_url);	
						}
					}else{
						page = "invalidAccess";
					}
				} else{
					page = "invalidAccess";
				}
				// On a JSONException this line is skipped, so before_page keeps the value written
				// earlier in the method.
				request.getSession().setAttribute("before_page", page);
			}catch(JSONException e){
				e.printStackTrace();
				page = "invalidAccess";
			}
		} else page = "timeOut";
		return page + ".twoAuth_tiles";
	}
	
	
	@RequestMapping(value = "/invalidAccess")
	public String invalidAccess(Model model,HttpServletRequest request) {
		String page = "invalidAccess";
		return page + ".twoAuth_tiles";
	}
	
	
	@RequestMapping(value = "/mobileRegist/{activation_key}")
	public String mobileRegist(Model model,@PathVariable("activation_key") String activation_key,HttpServletRequest request) {
		// No session or step check is made. The activation_key from the path is stored in the
		// session for the regist page and any later request.
		String page = "regist";
		
		HttpSession session = request.getSession();
		session.setAttribute("activation_key", activation_key);
		
		return page + ".twoAuth_tiles";
	}
	
	@RequestMapping(value = "/authSuccess")
	public String authSuccess(Model model, @RequestParam String otp, HttpServletRequest request){
		String page = "authSuccess";
		String urlString = "";
		String totalParam = "";
		String resultString = "";
		String user_name = (String) request.getSession().getAttribute("user_name");
		HashMap<String, String> paramMap = new HashMap<String, String>();
		// Only the page step is validated here, with no SessionCheck, so user_name may be null
		// when the OTP is checked.
		if(SessionManager.getInstance().validationPageStep(request, "authSuccess")){
			
			logger.info("authSuccess user_name : "+user_name);
			// Passed through to authenticationRequest as its log flag.
			boolean write_log = false;
			resultString = loginService.authenticationRequest(user_name, otp, write_log);
			// Built outside the try block, so a reply that is not valid JSON leaves the handler as
			// an exception.
			JSONObject jsonObject = new JSONObject(resultString);
			try{
				//otp success
				if(jsonObject.has("success") && "true".equals(jsonObject.getString("success"))){
					HttpsConnection httpsConnection = new HttpsConnection();
					// The step is recorded as soon as the OTP is accepted, before the approver
					// check, so approvalRequest validates against authSuccess.
					request.getSession().setAttribute("before_page", page);
					//velrinix 권한 소유자 체크
					urlString = httpsConnection.urlCreate("portal", "AuthPortal.checkPushMgr");
					paramMap.put("user_name", user_name);
					totalParam = httpsConnection.totalParamCreate(paramMap);
					resultString=httpsConnection.requestVfrontConnection(urlString, totalParam);
					logger.info("authSuccess resultString : "+resultString);
					// From here on, jsonObject holds the checkPushMgr reply, not the OTP result.
					jsonObject = new JSONObject(resultString);
					//velrinix 권한이 있다면
					if(jsonObject.has("isApprover")){
						//push 알림을 원함 
						if(jsonObject.has("velrinixMobile_mgr_push_flag") && "Y".equals(jsonObject.getString("velrinixMobile_mgr_push_flag"))){
							logger.info("authSuccess : redirect to approvalRequest");
							// Approvers whose push flag is exactly "Y" skip this page and are
							// redirected to the approval list.
							return "redirect:/view/approvalRequest";
						}
						logger.info("authSuccess : otp "+otp);
						// Only approvers without push get the OTP echoed into the model as code;
						// other users get no code attribute.
						model.addAttribute("code", otp);
					}
				}else {
					// This marker value tells the page that the OTP was rejected; before_page is
					// not updated.
					model.addAttribute("code", "ERROR|notmatch");
				}
			}catch(Exception e){
				// Any failure is only printed, and the authSuccess view is still returned.
				e.printStackTrace();
			}
		} else page = "invalidAccess";
		return page + ".twoAuth_tiles";
	}
	
	@RequestMapping(value = "/licenseFull")
	public String licenseFull(Model model,HttpServletRequest request){
		String page = "licenseFull";
		
		HashMap<String, String> paramMap = new HashMap<String, String>();
		String user_name = (String) request.getSession().getAttribute("user_name");
		HttpsConnection httpsConnection = new HttpsConnection();
		// No session or step check is made; the license check runs again so the page can show
		// license_total.
		String urlString = httpsConnection.urlCreate("portal", "AuthPortal.checkVelriNixMobileLicense");
		paramMap.put("user_name", user_name);
		String totalParam = httpsConnection.totalParamCreate(paramMap);
		String resultString = httpsConnection.requestVfrontConnection(urlString,totalParam);
		logger.info("licenseFull resultString : "+resultString);
		
		JSONObject jsonObject = new JSONObject(resultString);
		// license_total is shown only when the reply carries it; otherwise the page renders
		// without it.
		if(jsonObject.has("license_total")){
			logger.info("mainMenu license check jsonObject.getString('license_total') : "+jsonObject.getString("license_total"));
			model.addAttribute("license_total", jsonObject.getString("license_total"));
		}
		request.getSession().setAttribute("before_page", page);
		
		return page + ".twoAuth_tiles";
	}
	
	@RequestMapping(value = "/approvalRequest")
	public String approvalRequest(Model model,HttpServletRequest request){
		String page = "approvalRequest";
		String urlString = "";
		String resultString = "";
		HttpsConnection httpsConnection = new HttpsConnection();
		if(SessionManager.getInstance().SessionCheck(request)){
			if(SessionManager.getInstance().validationPageStep(request, "approvalRequest")){
				//2. auth mgr로 부터 요청리스트를 가져온다--------------------------------------------------------		
				urlString = httpsConnection.urlCreate("portal", "AuthPortal.getAuthMgrList");
				// The request list is fetched with an empty parameter string, so it does not
				// depend on the user.
				resultString = httpsConnection.requestVfrontConnection(urlString,"");
				
				JSONObject jsonObject = new JSONObject(resultString);
				// The whole reply goes to the view as one JSON string for the page to read itself.
				model.addAttribute("json_result",jsonObject.toString());
			}else{
				page = "invalidAccess";
			}
		}else{
			page = "timeOut";
		}
		return page + ".twoAuth_tiles";
	}
	
	@RequestMapping(value = "/feature/start")
	public String startFeaturePhone(Model model,@RequestParam HashMap<String,String> requestParamMap,HttpServletRequest request){
		String page = "startFeaturePhone";
		String resultString = "";
		String user_name = (String) request.getSession().getAttribute("user_name");
		
		if(SessionManager.getInstance().validationPageStep(request, "startFeaturePhone")){
			
			logger.info("feature/start user_name : "+user_name);
			//2차 인증 SMS 발송 요청
			requestParamMap.put("user_name", user_name);
			// These three puts overwrite any request parameters of the same names, so the session
			// user_name, the sms send type and the command always win.
			requestParamMap.put("send_type", "sms");
			requestParamMap.put("cmd", "AuthPortal.twoAuthSend");
			// The reply is printed and not examined, so the page is startFeaturePhone whether or
			// not the SMS was sent.
			resultString = apiService.requestVfront_portal(requestParamMap, request);
			
			System.out.println("provisionFeaturePhone : "+resultString);
			
			
		} else page = "invalidAccess";
		
		// Runs on both paths, so a rejected step records invalidAccess as before_page.
		request.getSession().setAttribute("before_page", page);
		return page + ".twoAuth_tiles";
	}

	
	@RequestMapping(value = "/feature/provision")
	public String provisionFeaturePhone(Model model,@RequestParam HashMap<String,String> requestParamMap,HttpServletRequest request){
		String page = "invalidAccess";
		String urlString = "";
		String totalParam = "";
		String resultString = "";
		String user_name = (String) request.getSession().getAttribute("user_name");
		HashMap<String, String> paramMap = new HashMap<String, String>();
		
		if(SessionManager.getInstance().validationPageStep(request, "provisionFeaturePhone")){
			
			logger.info("feature/provision user_name : "+user_name);
			//피처폰 OTP를 보조 인증수단으로 저장
			HttpsConnection httpsConnection = new HttpsConnection();
			// Sent to the "vfront" target rather than "portal", saving the feature phone OTP as a
			// secondary method.
			urlString = httpsConnection.urlCreate("vfront", "saveSecondaryMethod_f3_2");
			paramMap.put("user_name", user_name);
			// OTP_flag=1 is appended directly after the built query string, so it is sent even
			// though it is not in paramMap.
			totalParam = httpsConnection.totalParamCreate(paramMap)+"&OTP_flag=1";
			resultString = httpsConnection.requestVfrontConnection(urlString,totalParam);
			JSONObject jsonObject = new JSONObject(resultString);
			String success = (String)jsonObject.get("success");
			if(success.equals("true"))
			{
				request.getSession().setAttribute("before_page", "provisionFeaturePhone");
				// On success, the step is recorded and the user goes back to mainMenu, whose step
				// check is then made with provisionFeaturePhone as the previous page.
				return "redirect:/view/mainMenu";
			}
			
		}
		// Reached when the step check fails or the save reply is not "true", so in both cases
		// invalidAccess is recorded and shown.
		request.getSession().setAttribute("before_page", page);
		return page + ".twoAuth_tiles";
	}
}
