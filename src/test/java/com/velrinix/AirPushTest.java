/*
 * Runs the push approval flow end to end through the portal of PortalTestSupport. A device for bob
 * is registered once and a push is requested. The device's sync, validate and response calls are
 * then checked, together with the error codes for unknown users, missing parameters and forged
 * signatures.
 */
package com.velrinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;

public class AirPushTest extends PortalTestSupport {

	/**
	 * Key returned at registration. It is null until registerDevice succeeds and is shared by both
	 * tests.
	 */
	private static String hmacKey;

	/**
	 * HMAC-SHA256 of data as lowercase hex, two digits per byte, so 64 characters long.
	 */
	private static String hmac(String data) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(hmacKey.getBytes("UTF-8"), "HmacSHA256"));
		StringBuilder hex = new StringBuilder();
		for (byte b : mac.doFinal(data.getBytes("UTF-8"))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	private static JSONObject call(String query) throws Exception {
		return new JSONObject(new Browser().get(query));
	}

	/** Registers bob's device through the mobile interface with the activation code that /view/redirectVPN gives. */
	private static synchronized void registerDevice() throws Exception {
		// The synchronized method plus this guard make registration happen once, whichever test
		// runs first.
		if (hmacKey != null) {
			return;
		}
		String activation_code = find("Activation code: (\\w+)", new Browser().get("/view/redirectVPN?user_name=bob&client_id=demo&app_name=App&parent=P"));
		// A wrong activation code must be refused before the right one is used.
		assertEquals("false", call("/VelriNixMobileInterface.do?cmd=Provision.registAirMobileDevice&activation_code=wrong&push_token=device-bob").getString("success"));
		JSONObject device = call("/VelriNixMobileInterface.do?cmd=Provision.registAirMobileDevice&activation_code=" + activation_code + "&push_token=device-bob");
		assertEquals("bob", device.getString("user_name"));
		hmacKey = device.getString("hmac_key");
	}

	@Test
	public void pushReachesTheDeviceAndItsAnswerUpdatesIt() throws Exception {
		registerDevice();
		JSONObject pushed = call("/airPush.do?cmd=requestAirPush&user_name=bob");
		assertEquals("true", pushed.getString("result"));
		assertEquals("W", pushed.getString("code"));
		// The index_key, 64 word characters, is read from the last outbox message, which must also
		// be addressed to device-bob.
		String index_key = find("\"index_key\":\"(\\w{64})\"", lastOutbox());
		assertTrue(lastOutbox().contains("\"to\":\"device-bob\""));

		assertEquals(index_key, call("/airPush.do?cmd=syncAirPush&token=device-bob").getString("index_key"));
		// data is the index_key followed by the HMAC of what precedes it. responseAirPush adds the
		// letter "A" between them, and the HMAC covers that letter too.
		assertEquals("100", call("/airPush.do?cmd=validateAirPush&data=" + index_key + hmac(index_key)).getString("resultCode"));
		assertEquals("100", call("/airPush.do?cmd=responseAirPush&data=" + index_key + "A" + hmac(index_key + "A")).getString("resultCode"));
		// Once answered, the push no longer shows in the device's sync.
		assertTrue(!call("/airPush.do?cmd=syncAirPush&token=device-bob").toString().contains(index_key));
	}

	@Test
	public void refusalsCarryTheServersCode() throws Exception {
		registerDevice();
		JSONObject unknown = call("/airPush.do?cmd=requestAirPush&user_name=nobody");
		assertEquals("false", unknown.getString("result"));
		assertEquals("510", unknown.getString("code"));
		assertEquals("511", call("/airPush.do?cmd=requestAirPush&user_name=carol").getString("resultCode"));
		assertEquals("521", call("/airPush.do?cmd=requestAirPush").getString("resultCode"));

		call("/airPush.do?cmd=requestAirPush&user_name=bob");
		String index_key = find("\"index_key\":\"(\\w{64})\"", lastOutbox());
		// Signs "R" but sends "A", so the signature does not match and 512 is expected.
		JSONObject forged = call("/airPush.do?cmd=responseAirPush&data=" + index_key + "A" + hmac(index_key + "R"));
		assertEquals("false", forged.getString("result"));
		assertEquals("512", forged.getString("resultCode"));
		// "00" in place of an HMAC is refused with the same 512.
		assertEquals("512", call("/airPush.do?cmd=validateAirPush&data=" + index_key + "00").getString("resultCode"));
		// Calls without data or token give 521, just as a request without user_name does.
		assertEquals("521", call("/airPush.do?cmd=responseAirPush").getString("resultCode"));
		assertEquals("521", call("/airPush.do?cmd=syncAirPush").getString("resultCode"));
	}
}
