/*
 * Serves the mobile push endpoints and the registration page. A nested controller at /airPush.do
 * picks a handler by the cmd parameter, and each push handler decodes its parameters, seeds a
 * result map with error 521, calls the remote service through requestVfront with URLs built by
 * AirPushService, and folds each reply back into that map. Most handlers answer with a JSON string
 * of success, result, resultCode and resultDetail taken from the map; syncAirPush can instead
 * return the remote reply unchanged. The outer controller forwards /VelriNixMobileInterface.do to
 * AppService and stores the activation key in the session for the registration page.
 */
package com.velrinix.controller;

import com.velrinix.config.Config;
import com.velrinix.service.AirPushService;
import com.velrinix.service.AppService;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class AppController {

    /**
     * Used only by the /VelriNixMobileInterface.do handler; the static nested controller below
     * cannot reach this field and has its own injected service.
     */
    @Autowired
    private AppService appService;

    /*
     * ******************************************
     * Start section of AirPush
     * ******************************************
     */
    @Controller
    @RequestMapping("/airPush.do")
 
    public static class AirPushController {   	
        @Autowired
        private AirPushService airPushService;
        
        /**
         * Runs the push request as a chain of steps, each gated on the one before: base info, user
         * info lookup, device lookup, push record insert, FCM send, then a check of the stored
         * push. When an add or send call returns false, no later step runs, and the answer is
         * built from whatever the result map holds at that point, starting from the 521 error
         * seeded below.
         */
        @RequestMapping(params = "cmd=requestAirPush", produces = "text/html")
        @ResponseBody
        public String requestAirPush(Model model, HttpServletRequest request, HttpServletResponse response, @RequestParam HashMap<String, String> param_map) {

            Map<String, String> result_map = new HashMap<String, String>(); 
            String result_string = null;
            JSONObject jsonResult = new JSONObject();
            JSONObject responseResult = new JSONObject();  	
            
    		// Runs before any parameter is read, so every later step sees the values that
    		// decodeURL leaves in the map.
    		airPushService.decodeURL(param_map);     
    		// Default answer: if the chain stops before a step replaces it, the caller gets this
    		// 521 error.
    		airPushService.addErrorResult(result_map, "521", null);
    		// Set after decoding, so the server's configured address replaces any
    		// request_ip_address the caller sent.
    		param_map.put("request_ip_address", Config.LOCAL_IP_ADDRESS);

    		// From here on, the URL builders and the FCM send read result_map, not param_map, so
    		// each step depends on what the earlier add calls stored there.
    		if (airPushService.addBaseInfo(result_map, param_map) == false) {
              // keep the error result
        	} else {
        		result_string = airPushService.requestVfront(airPushService.selectRequestUserInfoURL(result_map),null);
        		System.out.println("\n===== AirPushController.requestAirPush() : selectRequestUserInfoURL() : START =====\n");
        		System.out.println("[ result_string ] > " + result_string);
        		System.out.println("===== AirPushController.requestAirPush() : selectRequestUserInfoURL() : END =====\n");
        			if (airPushService.addRequestUserInfo(result_map, result_string) == false) {
        				// keep the error result
        			} else {
        				result_string = airPushService.requestVfront(airPushService.selectDeviceInfoURL(result_map), null);
        				System.out.println("\n===== AirPushController.requestAirPush() : selectDeviceInfo() : START =====\n");
        				System.out.println("[ result_string ] > " + result_string);
        				System.out.println("===== AirPushController.requestAirPush() : selectDeviceInfo() : END =====\n");
        		
        				if (airPushService.addDeviceInfo(result_map, result_string) == false) {
        					// keep the error result
        				} else {
        					result_string = airPushService.requestVfront(airPushService.insertAirPushURL(result_map), null);
        					System.out.println("\n===== AirPushController.requestAirPush() : insertAirPush() : START =====\n");
        					System.out.println("[ result_string ] > " + result_string);
        					System.out.println("===== AirPushController.requestAirPush() : insertAirPush() : END =====\n");
        			
        					if (airPushService.addInsertAirPushInfo(result_map, result_string) == false) {
        						// keep the error result
        					} else {
        						// The FCM send makes no requestVfront call, so when it fails
        						// result_string still holds the insert reply, and the answer's
        						// code comes from the insert step.
        						if (airPushService.sendFCM(result_map) == false) {
        							// keep the error result
        						} else {
        							
        							result_string = airPushService.requestVfront(airPushService.checkAirPushURL(result_map), null);
        							System.out.println("\n===== AirPushController.requestAirPush() : checkAirPush() : START =====\n");
        							System.out.println("[ result_string ] > " + result_string);
        							System.out.println("===== AirPushController.requestAirPush() : checkAirPush() : END =====\n");
        							// The check reply sets the final result fields, and no success
        							// test follows it.
        							airPushService.addCommonResult(result_map, result_string);
        						}
        					}
        				}
        			}
        		}

    		// result_string holds the response of the last step that ran, so "code" comes from
    		// that step. When no step ran, the answer has no "code".
    		responseResult = new JSONObject(result_string == null ? "{}" : result_string);

    		// opt gives null when the reply has no code, and JSONObject.put with a null value
    		// removes the key, so the field is then left out.
    		jsonResult.put("code", responseResult.opt("code"));
    		jsonResult.put("success", result_map.get("result"));
    		jsonResult.put("result", result_map.get("result"));
    		jsonResult.put("resultCode", result_map.get("resultCode"));
    		jsonResult.put("resultDetail", result_map.get("resultDetail"));

    		return jsonResult.toString();
    	}


		/**
		 * Handles the device's reply to a push. data is split by position: characters 0 to 63 are
		 * the index key, character 64 is the push status, and the rest is the hmac, so a
		 * 70-character data gives 64 + 1 + 5 characters. The push is updated only when the
		 * validation call reports resultCode 100.
		 */
		@RequestMapping(params = "cmd=responseAirPush", produces = "text/html")
		@ResponseBody
		public String responseAirPush(Model model, @RequestParam HashMap<String, String> param_map) {

		  	String result_string = null;
		  	String index_key = null;
		  	String push_status = null;
		  	String hmac = null;
		  	Map<String, String> request_map = new HashMap<String, String>(); 
		  	Map<String, String> result_map = new HashMap<String, String>(); 

		  	JSONObject jsonResult = new JSONObject();
		  	
    		airPushService.decodeURL(param_map);  
            // set result default
		  	airPushService.addErrorResult(result_map, "521", null);
	
		  	
		  	System.out.println("\n===== AirPushController.responseAirPush() : START =====\n");
		  	System.out.println("[ param_map ] > " + param_map);
		  	System.out.println("===== AirPushController.responseAirPush() : END =====\n");
		  		
		  	// data must hold at least 65 characters; with fewer, a substring call throws
		  	// StringIndexOutOfBoundsException and no JSON answer is built.
		  	if (param_map.get("data") != null) {
		  		index_key = param_map.get("data").substring(0, 64); 
		  		push_status =  param_map.get("data").substring(64, 65);
		  		hmac = param_map.get("data").substring(65); 
		  		
		  		request_map.put("index_key", index_key);
		  		request_map.put("push_status", push_status);
		  		// The index key and status are sent together as data, next to the hmac cut from
		  		// the rest of the string.
		  		request_map.put("data", index_key + push_status);
		  		request_map.put("hmac", hmac);
		  	
		  		result_string = airPushService.requestVfront(airPushService.validateResponseURL(request_map), null);
		  		airPushService.addCommonResult(result_map, result_string);
			    	
		  		// 100 is the only code that lets the update run; any other code, or the 521
		  		// default if the reply did not change it, is returned as is.
		  		if ("100".equals(result_map.get("resultCode"))) {
		  			result_string = airPushService.requestVfront(airPushService.updateAirPushURL(request_map), null);
		  			System.out.println("\n===== AirPushController.responseAirPush() : updateAirPush() : START =====\n");
		  			System.out.println("[ result_string ] > " + result_string);
		  			System.out.println("===== AirPushController.responseAirPush() : updateAirPush() : END =====\n");
		  			airPushService.addCommonResult(result_map, result_string);
		    	   	}
		  	}
		  	
		  	jsonResult.put("success", result_map.get("result"));
		  	jsonResult.put("result", result_map.get("result"));
		  	jsonResult.put("resultCode", result_map.get("resultCode"));
		  	jsonResult.put("resultDetail", result_map.get("resultDetail"));
    	
		  	return jsonResult.toString();
		   	
		  }

		/**
		 * With a token, the handler returns the remote reply string unchanged and skips the JSON
		 * wrapper; without one, it returns the default error seeded above.
		 */
		@RequestMapping(params = "cmd=syncAirPush", produces = "text/html")
		@ResponseBody
		public String syncAirPush(Model model, @RequestParam HashMap<String, String> param_map) {

		  	String result_string = null;
		  	Map<String, String> result_map = new HashMap<String, String>(); 

		  	JSONObject jsonResult = new JSONObject();
		  	
		  	airPushService.decodeURL(param_map); 
            // set result default
		  	airPushService.addErrorResult(result_map, "521", null);
	
		  	
		  	System.out.println("\n===== AirPushController.syncAirPush() : START =====\n");
		  	System.out.println("[ param_map ] > " + param_map);
		  	System.out.println("===== AirPushController.syncAirPush() : END =====\n");
		  		
		  	if (param_map.get("token") != null) {
		  		result_string = airPushService.requestVfront(airPushService.syncAirPushURL(param_map), null);
	
		  		System.out.println("\n===== AirPushController.syncAirPush() : START =====\n");
		  		System.out.println("[ result_string ] > " + result_string);
		  		System.out.println("===== AirPushController.syncAirPush() : END =====\n");
		  		
		  		// Early return, so result_map is never consulted on this path.
		  		return result_string;
		  	}

			
			jsonResult.put("success", result_map.get("result"));
		  	jsonResult.put("result", result_map.get("result"));
		  	jsonResult.put("resultCode", result_map.get("resultCode"));
		  	jsonResult.put("resultDetail", result_map.get("resultDetail"));
	      
		  	System.out.println("jsonResult.toString() : "+jsonResult.toString());
		  	return jsonResult.toString();
		   	
		  }

    	/**
    	 * Works like responseAirPush but with no status character: the first 64 characters of data
    	 * are the index key and the rest is the hmac, so data needs at least 64 characters. The
    	 * index key alone is sent as data.
    	 */
    	@RequestMapping(params = "cmd=validateAirPush", produces = "text/html")
		@ResponseBody
		public String validateAirPush(Model model, @RequestParam HashMap<String, String> param_map) {

		  	String result_string = null;
		  	String index_key = null;
		  	String hmac = null;
		  	Map<String, String> request_map = new HashMap<String, String>(); 
		  	Map<String, String> result_map = new HashMap<String, String>();

		  	JSONObject jsonResult = new JSONObject();
    	  
		  	airPushService.decodeURL(param_map);
            // set result default
		  	airPushService.addErrorResult(result_map, "521", null);
	
    	  
		  	System.out.println("\n===== AirPushController.validationAirPush() : START =====\n");
		  	System.out.println("[ param_map ] > " + param_map);
		  	System.out.println("===== AirPushController.validationAirPush() : END =====\n");
		   
		  	if (param_map.get("data") != null) {
		  		index_key = param_map.get("data").substring(0, 64); 
		  		hmac = param_map.get("data").substring(64); 
		  		
		  		request_map.put("index_key", index_key);
		  		request_map.put("data", index_key);
		  		request_map.put("hmac", hmac);
		  	
		  		result_string = airPushService.requestVfront(airPushService.validateResponseURL(request_map), null);
		  		airPushService.addCommonResult(result_map, result_string);
			   	    	
		  		// Runs only when validation returns resultCode 100, and its reply overwrites the
		  		// result fields.
		  		if ("100".equals(result_map.get("resultCode"))) {
		  			result_string = airPushService.requestVfront(airPushService.validateAirPushURL(request_map), null);
		  			System.out.println("\n===== AirPushController.validationAirPush() : START =====\n");
		  			System.out.println("[ result_string ] > " + result_string);
		  			System.out.println("===== AirPushController.validationAirPush() : END =====\n");
		  			airPushService.addCommonResult(result_map, result_string);
		    	   	}
		  	}
		  	
		  	jsonResult.put("success", result_map.get("result"));
		  	jsonResult.put("result", result_map.get("result"));
		  	jsonResult.put("resultCode", result_map.get("resultCode"));
		  	jsonResult.put("resultDetail", result_map.get("resultDetail"));
    	  
		  	return jsonResult.toString();
		   	
		  }
    } 
    

    /*
     * ******************************************
     * End section of AirPush 
     * ******************************************
     */


    @RequestMapping(value = "/VelriNixMobileInterface.do", produces = "text/html")
    @ResponseBody
    public String requestVfront_airProvision(@RequestParam HashMap<String,String> requestParamMap){
        // Hands every request parameter to AppService, with the fixed second argument portal.
        return appService.requestVfront_airPush(requestParamMap,"portal");
    }

	/*
     * ******************************************
     * Page load section
     * ******************************************
     */
	   	@RequestMapping("/VelriNixMobileRegist.do")
		public String mobileRegist(Model model, @RequestParam("ak") String activation_key
				, HttpServletRequest request) {
			String page = "regist";
			
            // getSession creates a session when none exists, so the activation key stays available
            // to later requests in the same browser session.
            HttpSession session = request.getSession();
    
            session.setAttribute("activation_key", activation_key);
            
            return page + ".twoAuth_tiles";
		}
		
}
