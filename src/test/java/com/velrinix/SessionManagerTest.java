/*
 * Checks validationPageStep against a table of allowed page transitions, where the page a request
 * comes from sits in the session attribute before_page. Each row names a target page and its
 * allowed predecessors, and every candidate page, null included, is tried before every target, so
 * any transition missing from the table must be refused as well.
 */
package com.velrinix;

import static org.junit.Assert.assertEquals;

import com.velrinix.common.SessionManager;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class SessionManagerTest {

	/**
	 * A new mock request per call gives a fresh session holding only before_page; a null value
	 * leaves the attribute unset.
	 */
	private boolean step(String before_page, String current_page) {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.getSession().setAttribute("before_page", before_page);
		return SessionManager.getInstance().validationPageStep(request, current_page);
	}

	@Test
	public void eachStepAcceptsOnlyItsPredecessors() {
		// The row {"qrProvision", "qrInstall", "qrProvision"} expects qrProvision to pass after
		// qrInstall or after itself, and to fail after mainMenu.
		String[][] allowed = {
				{"onepassCheck", "redirectVPN"},
				{"mainMenu", "qrProvision", "mainMenu", "smsProvision", "redirect", "onepassCheck", "cardOtpInstall", "cardOtpComplete", "provisionFeaturePhone"},
				{"provisionStart", "redirect", "provisionStart", "mainMenu", "onepassCheck"},
				{"provisionType", "provisionStart", "provisionType", "osType", "cardOtpInstall", "mainMenu"},
				{"osType", "provisionType", "osType", "qrInstall", "smsInstall", "mainMenu", "licenseFull"},
				{"appInstall", "osType", "appInstall", "smsInstall", "qrInstall", "qrProvision", "smsProvision"},
				{"qrProvision", "qrInstall", "qrProvision"},
				{"smsProvision", "smsInstall", "smsProvision"},
				{"cardOtpInstall", "provisionType", "cardOtpInstall", "mainMenu", "cardOtpProvision"},
				{"cardOtpProvision", "cardOtpInstall", "cardOtpProvision"},
				{"cardOtpComplete", "cardOtpProvision", "cardOtpComplete"},
				{"approvalRequest", "mainMenu", "authSuccess"},
				{"authSuccess", "mainMenu"},
				{"startFeaturePhone", "provisionType", "startFeaturePhone", "provisionFeaturePhone"},
				{"provisionFeaturePhone", "startFeaturePhone", "provisionFeaturePhone"}};
		String[] pages = {"redirectVPN", "redirect", "onepassCheck", "mainMenu", "provisionStart", "provisionType", "osType", "appInstall",
				"qrInstall", "smsInstall", "qrProvision", "smsProvision", "cardOtpInstall", "cardOtpProvision", "cardOtpComplete",
				"authSuccess", "licenseFull", "startFeaturePhone", "provisionFeaturePhone", "invalidAccess", null};
		for (String[] rule : allowed) {
			// Dropping the first element leaves the predecessors; duplicates within a row change
			// nothing.
			java.util.List<String> predecessors = java.util.Arrays.asList(rule).subList(1, rule.length);
			for (String before_page : pages) {
				assertEquals(rule[0] + " after " + before_page, predecessors.contains(before_page), step(before_page, rule[0]));
			}
		}
	}

	@Test
	public void unknownStepIsRefused() {
		// redirect has no row, so it is refused even after mainMenu.
		assertEquals(false, step("mainMenu", "redirect"));
	}
}
