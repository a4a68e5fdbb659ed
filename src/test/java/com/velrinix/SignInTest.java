/*
 * End-to-end checks of the sign-in paths: the authorization-code flow through login form and
 * approval, a failed login, the login form without a pending sign-in, VPN sign-in through
 * onepassCheck, password-grant tokens for /rest and their refusals, and logout. Valid codes come
 * from totp with the users' secrets, and 000000 serves as the wrong code.
 */
package com.velrinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.hamcrest.Matchers.endsWith;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;

import com.velrinix.config.Config;

import org.json.JSONObject;
import org.junit.Test;

public class SignInTest extends PortalTestSupport {

	/**
	 * Opens a pending sign-in for alice with client demo; the login form then shows her name.
	 */
	private static final String INIT = "/init?user_name=alice&client_id=demo&app_name=App&parent=P";

	/** Follows the redirects from start to the login form, as a browser does. */
	private String openLoginForm(Browser browser, String start) throws Exception {
		String page = browser.get(start);
		while (browser.location != null) {
			page = browser.get(browser.location);
		}
		assertTrue(page.contains("j_spring_security_check.do"));
		return page;
	}

	private String token(String user, String code, String client) throws Exception {
		// A fresh Browser, so no CSRF token or cookie goes with the password grant.
		return new Browser().send("/oauth/token", "grant_type=password&scope=qr&username=" + user + "&password=" + code + "&client_id=" + client + "&client_secret=demo-secret");
	}

	@Test
	public void authorizationCodeSignInShowsTheCodeOnTheTokenPage() throws Exception {
		Browser browser = new Browser();
		assertTrue(openLoginForm(browser, INIT).contains("value=\"alice\""));
		browser.send("/j_spring_security_check.do", "j_username=alice&j_password=" + totp(ALICE));
		assertTrue(browser.get(browser.location).contains("scope.qr"));
		// The approval page's token is set aside: the same post without it must get 403, and with
		// it must redirect to the client's /demo page with a code.
		String page_token = browser.csrf;
		browser.csrf = null;
		browser.send("/oauth/authorize", "user_oauth_approval=true&scope.qr=true");
		assertEquals(403, browser.status);
		browser.csrf = page_token;
		browser.send("/oauth/authorize", "user_oauth_approval=true&scope.qr=true");
		assertTrue(browser.location.startsWith(PORTAL + "/demo?code="));
		// The landing page shows a six-digit code in the message span.
		assertTrue(browser.get(browser.location).matches("(?s).*<span id=\"message\">\\d{6}</span>.*"));
	}

	@Test
	public void wrongCodeLandsOnLoginFailure() throws Exception {
		Browser browser = new Browser();
		openLoginForm(browser, INIT);
		browser.send("/j_spring_security_check.do", "j_username=alice&j_password=000000");
		// A rejected code must redirect to the error page with code 700.
		assertEquals(PORTAL + "/error?code=700", browser.location);
	}

	@Test
	public void loginFormWithoutPendingSignInIsABadRequest() throws Exception {
		assertTrue(new Browser().get("/request").contains("<h1>400</h1>"));
	}

	@Test
	public void vpnSignInGoesOnToTheLoginForm() throws Exception {
		Browser browser = new Browser();
		browser.get("/view/redirectVPN?user_name=alice&client_id=demo&app_name=App&parent=P");
		browser.send("/view/onepassCheck", "user_name=alice&parent=P&realm=R&code=" + totp(ALICE));
		// A passed code redirects to /vpnInit carrying user, app, client and parent, in this
		// order.
		assertTrue(browser.location.endsWith("/vpnInit?user_name=alice&app_name=App&client_id=demo&parent=P"));
		assertTrue(openLoginForm(browser, browser.location).contains("Client: demo"));
		// Sent through MockMvc so the app name can be R&D; its & must reach redirectUrl encoded as
		// %26, or it would split off as a new parameter.
		mvc().perform(get("/vpnInit").param("user_name", "alice").param("client_id", "demo").param("app_name", "R&D").param("parent", "P"))
				.andExpect(model().attribute("redirectUrl", endsWith("&app_name=R%26D&user_name=alice&parent=P")));

		Browser wrong = new Browser();
		wrong.get("/view/redirectVPN?user_name=alice&client_id=demo&app_name=App&parent=P");
		assertTrue(wrong.send("/view/onepassCheck", "user_name=alice&parent=P&realm=R&code=000000").contains("Invalid access"));

		Browser unanswered = new Browser();
		unanswered.get("/view/redirectVPN?user_name=alice&client_id=demo&app_name=App&parent=P");
		// VFRONT_IP_ADDRESS is a static field shared by every test in the JVM, so it is pointed at
		// localhost:1, where no server is expected, and restored in finally even if the assertion
		// fails.
		String server = Config.VFRONT_IP_ADDRESS;
		Config.VFRONT_IP_ADDRESS = "localhost:1";
		try {
			assertTrue(unanswered.send("/view/onepassCheck", "user_name=alice&parent=P&realm=R&code=" + totp(ALICE)).contains("Invalid access"));
		} finally {
			Config.VFRONT_IP_ADDRESS = server;
		}
	}

	@Test
	public void passwordGrantTokenOpensRest() throws Exception {
		String access_token = new JSONObject(token("alice", totp(ALICE), "demo")).getString("access_token");
		Browser app = new Browser();
		// The access token goes as a form field, and /rest answers with the token's user.
		assertEquals("alice", new JSONObject(app.send("/rest/username", "access_token=" + access_token)).getString("user_name"));
		assertTrue(new JSONObject(app.send("/rest/username/otp", "access_token=" + access_token)).getString("code").matches("\\d{6}"));
	}

	@Test
	public void restAndTokensAreRefusedWithoutRightCredentials() throws Exception {
		Browser app = new Browser();
		// An empty body, and then a made-up token, must each give 401.
		app.send("/rest/username", "");
		assertEquals(401, app.status);
		app.send("/rest/username", "access_token=not-a-token");
		assertEquals(401, app.status);
		assertTrue(token("alice", "000000", "demo").contains("invalid_grant"));
		// A wrong code must give invalid_grant and an unknown client invalid_client, both in the
		// response body.
		assertTrue(token("alice", totp(ALICE), "nobody").contains("invalid_client"));
	}

	@Test
	public void logoutEndsTheSession() throws Exception {
		Browser browser = new Browser();
		openLoginForm(browser, INIT);
		browser.send("/j_spring_security_check.do", "j_username=alice&j_password=" + totp(ALICE));
		String authorize = "/oauth/authorize?client_id=demo&response_type=code&scope=qr";
		browser.get(authorize);
		// While signed in, authorize may answer or redirect anywhere but /request; after logout
		// the same request must go to /request.
		assertTrue(browser.location == null || !browser.location.endsWith("/request"));
		browser.get("/logout");
		browser.get(authorize);
		assertEquals(PORTAL + "/request", browser.location);
	}
}
