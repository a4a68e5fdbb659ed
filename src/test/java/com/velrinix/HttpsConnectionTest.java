/*
 * Checks the form encoding of parameters, and that a request nobody answers comes back as
 * "timeout".
 */
package com.velrinix;

import static org.junit.Assert.assertEquals;

import com.velrinix.connection.HttpsConnection;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.junit.Test;

public class HttpsConnectionTest {

	@Test
	public void parametersAreUrlEncoded() {
		// LinkedHashMap fixes the pair order that the expected string needs. "=" becomes %3D and a
		// null value becomes empty.
		HashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("user_name", "kim & lee");
		params.put("portal_ip", "aHR0cHM6Ly9=");
		params.put("code", null);
		assertEquals("user_name=kim+%26+lee&portal_ip=aHR0cHM6Ly9%3D&code=", new HttpsConnection().totalParamCreate(params));
	}

	@Test
	public void serverThatDoesNotAnswerGivesTimeout() throws Exception {
		int port;
		// Binds a free port and closes it at once, so the request meets a refused connection.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		assertEquals("timeout", new HttpsConnection().requestVfrontConnection("https://localhost:" + port + "/portal.do?cmd=AuthPortal.redirect", "user_name=alice"));
	}
}
