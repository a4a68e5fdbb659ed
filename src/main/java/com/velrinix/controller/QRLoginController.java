/*
 * Exposes the two QR login calls as text endpoints: the app reports a scan with the data path
 * segment, and the browser polls for the outcome, optionally wrapped as JSONP.
 */
package com.velrinix.controller;

import com.velrinix.service.LoginService;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class QRLoginController {

	private final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    private LoginService loginService;
	
	@RequestMapping(value = "/QRLogin/validationQrLogin/{data}", produces = "text/html")
	@ResponseBody
	public String ValidationQrLogin(@PathVariable("data") String data){
		System.out.println("QRLogin request from App");
		
		return loginService.qrScanRequest(data);
	}
	
	@RequestMapping(value = "/QRLogin/checkQrLogin/{data}", produces = "text/html")
	@ResponseBody
	public String CheckQrLogin(@PathVariable("data") String data, HttpServletRequest request){
		System.out.println("QRLogin Check from Client");
		String result = loginService.checkQrLogin(data);
		System.out.println("result: " + result);
		String resultString = "";

		String callback = request.getParameter("callback");
		// JSONP: only plain JavaScript identifiers are echoed back as the callback name
		if(callback != null && !"".equals(callback) && callback.matches("[A-Za-z_$][A-Za-z0-9_$.]*")){
			resultString = callback + "("+result+")";
		}else{
			resultString = result;
		}
		
		return resultString;
	}
}
