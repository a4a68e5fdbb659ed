/*
 * Forwards a portal page's parameters, cmd included, to AppService under the "portal" class type,
 * returning the authentication server's answer unchanged.
 */
package com.velrinix.service;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Hands the portal pages' commands on to the authentication server.
 */
@Service
public class ApiService {

	@Autowired
	private AppService appService;

	public String requestVfront_portal(HashMap<String, String> requestParamMap, HttpServletRequest request) {
		return appService.requestVfront_airPush(requestParamMap, "portal");
	}
}
