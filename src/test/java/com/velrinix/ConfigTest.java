/*
 * Checks Config.portal_config_parser. For mainMenu it expects menu_otp, menu_card, menu_email,
 * menu_push and menu_sms, each followed by ":", for flags that are exactly "Y", in that order. For
 * provisionType it expects the card flag, for other pages "", and a missing flag must throw
 * JSONException.
 */
package com.velrinix;

import static org.junit.Assert.assertEquals;

import com.velrinix.config.Config;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class ConfigTest {

	private JSONObject flags(String mobile, String card, String email, String push, String sms) {
		return new JSONObject().put("two_auth_portal_velrinix_mobile_flag", mobile).put("two_auth_portal_card_otp_flag", card)
				.put("two_auth_portal_email_flag", email).put("two_auth_portal_push_flag", push).put("two_auth_portal_sms_flag", sms);
	}

	@Test
	public void mainMenuListsTheFlagsThatAreY() {
		assertEquals("menu_otp:menu_card:menu_email:menu_push:menu_sms:", Config.portal_config_parser("mainMenu", flags("Y", "Y", "Y", "Y", "Y")));
		// Lower-case "y" for push does not count, so only the first and last flags appear.
		assertEquals("menu_otp:menu_sms:", Config.portal_config_parser("mainMenu", flags("Y", "N", "N", "y", "Y")));
	}

	@Test
	public void provisionTypeGivesTheCardFlagAndOtherPagesNothing() {
		assertEquals("N", Config.portal_config_parser("provisionType", flags("Y", "N", "Y", "Y", "Y")));
		assertEquals("", Config.portal_config_parser("osType", new JSONObject()));
	}

	@Test(expected = JSONException.class)
	public void missingFlagThrows() {
		Config.portal_config_parser("mainMenu", new JSONObject().put("two_auth_portal_velrinix_mobile_flag", "Y"));
	}
}
