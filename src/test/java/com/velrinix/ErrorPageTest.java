/*
 * Expects code 700 to show "Login failure", and a missing code to give a 500 page with the message
 * "Error".
 */
package com.velrinix;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ErrorPageTest extends PortalTestSupport {

	@Test
	public void showsTheCodeAndItsMessage() throws Exception {
		Browser browser = new Browser();
		assertTrue(browser.get("/error?code=700").contains("Login failure"));
		String page = browser.get("/error");
		assertTrue(page.contains("<h1>500</h1>") && page.contains("<p>Error</p>"));
	}
}
