/*
 * Decides whether a request may show a given page of a step-by-step provisioning flow, based on
 * which page the session last recorded. SessionManager is reached through a lazily created shared
 * instance. validationPageStep reads the "before_page" session attribute, requires an existing
 * session, and then checks that attribute against a fixed list of allowed predecessors for the
 * requested page. Any page not listed in the switch is rejected.
 */
package com.velrinix.common;

import javax.servlet.http.HttpServletRequest;

public class SessionManager {

	/**
	 * This holds the single shared instance, created on the first getInstance call and returned on
	 * every later call.
	 */
	private static SessionManager sessionMgr;

	public static SessionManager getInstance() {
		if (sessionMgr == null) {
			sessionMgr = new SessionManager();
		}
		return sessionMgr;
	}
	
	public boolean SessionCheck(HttpServletRequest request) {
		Boolean session_status = false;
		// Passing false to getSession returns null instead of creating a new session, so this
		// reports only sessions that already exist.
		if(request.getSession(false) != null) {
			session_status = true;
		}
		return session_status;
	}
	
	public boolean validationPageStep(HttpServletRequest request, String current_page) {
		Boolean session_status = false;
		// The attribute is null when no page has been recorded; each check below calls equals on a
		// literal, so a null value simply fails every match.
		String before_page = (String) request.getSession().getAttribute("before_page");
		System.out.println("before_page: " + before_page);

		if(SessionCheck(request)) {
			// A null current_page makes this String switch throw NullPointerException. A name with
			// no matching case leaves the result false.
			switch(current_page) {
				case "onepassCheck":
					if("redirectVPN".equals(before_page)) {
						session_status = true;
					}
					break;
				case "mainMenu":
					// Eight predecessors are allowed here, including mainMenu itself, so reloading
					// the main menu is accepted.
					if("qrProvision".equals(before_page) || "mainMenu".equals(before_page)  || "smsProvision".equals(before_page) || "redirect".equals(before_page) || "onepassCheck".equals(before_page) || "cardOtpInstall".equals(before_page) || "cardOtpComplete".equals(before_page) || "provisionFeaturePhone".equals(before_page))
					{
						session_status = true;
					}
					break;
				case "provisionStart":
					if("redirect".equals(before_page) || "provisionStart".equals(before_page) || "mainMenu".equals(before_page) || "onepassCheck".equals(before_page))
					{
						session_status = true;
					}
					break;
				case "provisionType":
					if("provisionStart".equals(before_page) || "provisionType".equals(before_page) || "osType".equals(before_page) || "cardOtpInstall".equals(before_page) || "mainMenu".equals(before_page))
					{
						session_status = true;
					}
					break;
				case "osType":
					if("provisionType".equals(before_page) || "osType".equals(before_page) || "qrInstall".equals(before_page) || "smsInstall".equals(before_page) || "mainMenu".equals(before_page) || "licenseFull".equals(before_page))
					{
						session_status = true;
					}
					break;
				case "appInstall":
					if("osType".equals(before_page) || "appInstall".equals(before_page) || "smsInstall".equals(before_page) || "qrInstall".equals(before_page) || "qrProvision".equals(before_page) || "smsProvision".equals(before_page))
					{
						session_status = true;
					}
					break;
				case "qrProvision":
					if("qrInstall".equals(before_page) || "qrProvision".equals(before_page))
					{
						session_status = true;
					}
					break;
				case "smsProvision":
					if("smsInstall".equals(before_page) || "smsProvision".equals(before_page))
					{
						session_status = true;
					}
					break;
				case "cardOtpInstall":
					if("provisionType".equals(before_page) || "cardOtpInstall".equals(before_page) || "mainMenu".equals(before_page) || "cardOtpProvision".equals(before_page))
					{
						session_status = true;
					}
					break;
				case "cardOtpProvision":
					if("cardOtpInstall".equals(before_page) || "cardOtpProvision".equals(before_page))
					{
						session_status = true;
					}
					break;
				case "cardOtpComplete":
					if("cardOtpProvision".equals(before_page) || "cardOtpComplete".equals(before_page))
					{
						session_status = true;
					}
					break;
				case "approvalRequest":
					// approvalRequest accepts mainMenu or authSuccess, while authSuccess below
					// accepts only mainMenu.
					if("mainMenu".equals(before_page) || "authSuccess".equals(before_page))
					{
						session_status = true;
					}
					break;
				case "authSuccess":
					if("mainMenu".equals(before_page))
					{
						session_status = true;
					}
					break;
				case "startFeaturePhone":
					if("provisionType".equals(before_page) || "startFeaturePhone".equals(before_page))
					{
						session_status = true;
					}
					// falls through to the feature phone check below
				case "provisionFeaturePhone":
					// Take current_page "startFeaturePhone" with before_page
					// "provisionFeaturePhone": the check above fails, but after falling through
					// this check matches, so the result is true.
					if("startFeaturePhone".equals(before_page) || "provisionFeaturePhone".equals(before_page))
					{
						session_status = true;
					}
			}
		}
		return session_status;
	}
	
}
