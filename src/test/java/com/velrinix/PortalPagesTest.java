/*
 * Walks the portal's two-factor pages the way a user would, mostly through Browser sessions that
 * start at /view/redirect. It checks each step's page and redirect, and the refusal when a step is
 * skipped or repeated. Where a step lies behind the licence check that carol's live session cannot
 * pass, MockMvc is given a hand-built session whose attributes name the page that came before.
 */
package com.velrinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;

public class PortalPagesTest extends PortalTestSupport {

	/**
	 * Opening /view/redirect with user, client, app and parent puts the user into the browser's
	 * session, and the later pages rely on it.
	 */
	private Browser startAt(String user) throws Exception {
		Browser browser = new Browser();
		browser.get("/view/redirect?user_name=" + user + "&client_id=demo&app_name=App&parent=P");
		return browser;
	}

	@Test
	public void mainMenuAndAuthSuccess() throws Exception {
		Browser browser = startAt("alice");
		String menu = browser.get("/view/mainMenu");
		// alice's menu lists the OTP, card and SMS methods in that order.
		assertTrue(menu.contains("<li>menu_otp</li><li>menu_card</li><li>menu_sms</li>"));
		// A wrong code reports ERROR|notmatch. The valid TOTP is then shown back once and refused
		// on reuse with "Invalid access".
		assertTrue(browser.send("/view/authSuccess", "otp=000000").contains("ERROR|notmatch"));
		browser.get("/view/mainMenu");
		String code = totp(ALICE);
		assertTrue(browser.send("/view/authSuccess", "otp=" + code).contains("<span id=\"code\">" + code + "</span>"));
		assertTrue(browser.send("/view/authSuccess", "otp=" + code).contains("Invalid access"));
	}

	@Test
	public void approverWithPushGoesToApprovalRequests() throws Exception {
		Browser browser = startAt("bob");
		browser.get("/view/mainMenu");
		browser.send("/view/authSuccess", "otp=" + totp(BOB));
		// bob's valid code redirects to the approval request page, which shows his user_name in
		// HTML-escaped JSON.
		assertEquals(PORTAL + "/view/approvalRequest", browser.location);
		assertTrue(browser.get(browser.location).contains("&#034;user_name&#034;:&#034;bob&#034;"));
	}

	@Test
	public void mobileProvisioningMeetsTheLicenceCheck() throws Exception {
		Browser browser = startAt("carol");
		// carol's menu prompts for registration. Choosing QR provisioning sends her to
		// licenseFull, which shows a licence count of 100, and the install page is refused
		// afterwards.
		assertTrue(browser.get("/view/mainMenu").contains("Register a second sign-in method"));
		assertTrue(browser.get("/view/provisionType").contains("/view/osType/qr"));
		browser.get("/view/osType/qr");
		assertEquals(PORTAL + "/view/licenseFull", browser.location);
		assertTrue(browser.get(browser.location).contains("licences: 100"));
		assertTrue(browser.get("/view/appInstall/ios").contains("Invalid access"));
	}

	@Test
	public void stepsBehindTheLicenceCheck() throws Exception {
		// MockMvc lets the session be set directly to the state after osType.
		MockMvc mvc = mvc();
		MockHttpSession session = new MockHttpSession();
		session.setAttribute("user_name", "carol");
		session.setAttribute("client_id", "demo");
		session.setAttribute("before_page", "osType");
		session.setAttribute("provision_type", "qr");
		// With provision_type qr, the android install page renders qrInstall and passes the OS
		// type on.
		mvc.perform(get("/view/appInstall/android").session(session)).andExpect(view().name("qrInstall.twoAuth_tiles")).andExpect(model().attribute("os_type", "android"));
		mvc.perform(get("/view/qrProvision").session(session)).andExpect(view().name("qrProvision.twoAuth_tiles")).andExpect(model().attributeExists("qr_code"));
		// After QR provisioning, the main menu shows provisionStart.
		mvc.perform(get("/view/mainMenu").session(session)).andExpect(view().name("provisionStart.twoAuth_tiles"));
		// Resets before_page and switches to SMS. appInstall then renders smsInstall, the SMS page
		// gives a 180 lifetime, and windows is invalid.
		session.setAttribute("before_page", "osType");
		session.setAttribute("provision_type", "sms");
		mvc.perform(get("/view/appInstall/ios").session(session)).andExpect(view().name("smsInstall.twoAuth_tiles"));
		mvc.perform(get("/view/smsProvision").session(session)).andExpect(model().attribute("sms_provision_life_time", "180"));
		mvc.perform(get("/view/appInstall/windows").session(session)).andExpect(view().name("invalidAccess.twoAuth_tiles"));
	}

	@Test
	public void cardOtpStepsInOrder() throws Exception {
		Browser browser = startAt("alice");
		browser.get("/view/mainMenu");
		// Completing before installing is refused. Each later page links to the next, and
		// afterwards the menu lists menu_card.
		assertTrue(browser.get("/view/cardOtpComplete").contains("Invalid access"));
		assertTrue(browser.get("/view/cardOtpInstall").contains("/view/cardOtpProvision"));
		assertTrue(browser.get("/view/cardOtpProvision").contains("/view/cardOtpComplete"));
		assertTrue(browser.get("/view/cardOtpComplete").contains("/view/mainMenu"));
		assertTrue(browser.get("/view/mainMenu").contains("menu_card"));
	}

	@Test
	public void featurePhoneIsSavedAfterTheSentCode() throws Exception {
		Browser skipped = startAt("alice");
		skipped.get("/view/mainMenu");
		// Without visiting provisionType first, both feature phone steps are refused.
		assertTrue(skipped.get("/view/feature/start").contains("Invalid access"));
		assertTrue(skipped.get("/view/feature/provision").contains("Invalid access"));
		Browser browser = startAt("alice");
		browser.get("/view/mainMenu");
		browser.get("/view/provisionType");
		browser.get("/view/feature/start");
		// The six-digit code sent for alice is read from the outbox. A wrong code gets the exact
		// body with spaces, and the right one gets JSON with success true.
		String sent = find("alice sms code (\\d{6})", lastOutbox());
		assertEquals("{\"success\" : \"false\"}", browser.send("/api/otp/verify", "otp=000000"));
		assertTrue(browser.send("/api/otp/verify", "otp=" + sent).contains("\"success\":\"true\""));
		// Provisioning then redirects to the main menu, which reports the feature phone as saved.
		browser.get("/view/feature/provision");
		assertEquals(PORTAL + "/view/mainMenu", browser.location);
		assertTrue(browser.get(browser.location).contains("feature phone: true"));

		MockHttpSession session = new MockHttpSession();
		session.setAttribute("user_name", "dave+lab");
		session.setAttribute("before_page", "startFeaturePhone");
		// A user name containing "+" also gets through when the session says startFeaturePhone
		// came before.
		mvc().perform(get("/view/feature/provision").session(session)).andExpect(view().name("redirect:/view/mainMenu"));
	}

	@Test
	public void portalApiNeedsASession() throws Exception {
		String command = "/api/portal?cmd=AuthPortal.getMainPageInfo&user_name=alice";
		// Without a session the portal API gives the false body. With alice's session it passes
		// the server's main page info through.
		assertEquals("{\"success\" : \"false\"}", new Browser().get(command));
		assertTrue(startAt("alice").get(command).contains("\"two_auth_portal_card_otp_flag\":\"Y\""));
		// The OTP check also needs a session, even with a valid code.
		assertEquals("{\"success\" : \"false\"}", new Browser().send("/api/otp/verify", "otp=" + totp(ALICE)));
	}

	@Test
	public void registrationPagesKeepTheActivationKey() throws Exception {
		Browser browser = startAt("alice");
		// The activation key in the path is shown on the registration page.
		assertTrue(browser.get("/view/mobileRegist/key42").contains("<span id=\"activation_key\">key42</span>"));
		Browser phone = new Browser();
		phone.get("/VelriNixMobileRegist.do?ak=ak7");
		// An ak link without a session leads to the sign-in form. After signing in with alice's
		// TOTP, the key is still shown.
		assertTrue(phone.get(phone.location).contains("j_spring_security_check.do"));
		phone.send("/j_spring_security_check.do", "j_username=alice&j_password=" + totp(ALICE));
		assertTrue(phone.get(phone.location).contains("<span id=\"activation_key\">ak7</span>"));
		assertTrue(new Browser().get("/view/invalidAccess").contains("Invalid access"));
	}

	@Test
	public void stepsWithoutASessionTimeOut() throws Exception {
		// Without a session, provisionType reports a time-out and qrProvision reports invalid
		// access. An unknown user is refused at the main menu.
		assertTrue(new Browser().get("/view/provisionType").contains("timed out"));
		assertTrue(new Browser().get("/view/qrProvision").contains("Invalid access"));
		assertTrue(startAt("nobody").get("/view/mainMenu").contains("Invalid access"));
	}
}
