/*
 * Base for end-to-end tests that start the whole application on its configured port and drive it
 * over real HTTPS. A Browser keeps cookies and the latest CSRF token across calls, so a test walks
 * a sign-in as a chain of get and send calls and checks status and location after each one. totp
 * gives the code an authenticator would show at this moment, and lastOutbox reads the newest line
 * of stubs/outbox.log.
 */
package com.velrinix;

import com.velrinix.config.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.util.StreamUtils;
import org.springframework.web.context.WebApplicationContext;

/**
 * Runs the portal on https://localhost:8443, as the start does, against the authentication-server
 * stand-in that the test command starts.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = Application.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
public abstract class PortalTestSupport {

	static {
		// Runs once, when the class is initialized, so Config's static fields are filled before
		// any test reads or changes them.
		Config.readConfigXml();
	}

	protected static final String PORTAL = "https://localhost:8443";
	/**
	 * Base32 secrets from which totp derives the codes the tests submit, so the authentication
	 * server must hold the same secrets for these users.
	 */
	protected static final String ALICE = "JBSWY3DPEHPK3PXP";
	protected static final String BOB = "GEZDGNBVGY3TQOJQ";

	@Autowired
	private WebApplicationContext context;

	/** The portal's controllers without its security filters, for a step that a browser's session cannot reach. */
	protected MockMvc mvc() {
		return MockMvcBuilders.webAppContextSetup(context).build();
	}

	/** A browser: keeps its cookies and the last page's CSRF token, which its forms send, and does not follow redirects. */
	protected static class Browser {
		/**
		 * A repeated cookie name overwrites the earlier value, and path, domain and expiry are
		 * dropped, so every cookie goes with every request.
		 */
		private final Map<String, String> cookies = new HashMap<String, String>();
		public int status;
		public String location;
		/**
		 * Replaced only when a page carries a token, so a JSON or redirect response keeps the
		 * previous one; tests set it to null to post a form without a token.
		 */
		public String csrf;

		public String get(String path) throws Exception {
			return send(path, null);
		}

		public String send(String path, String form) throws Exception {
			HttpsURLConnection connection = (HttpsURLConnection) new URL(path.startsWith("https:") ? path : PORTAL + path).openConnection();
			connection.setInstanceFollowRedirects(false);
			StringBuilder cookie = new StringBuilder();
			for (Map.Entry<String, String> entry : cookies.entrySet()) {
				cookie.append(entry.getKey()).append("=").append(entry.getValue()).append("; ");
			}
			connection.setRequestProperty("Cookie", cookie.toString());
			// Any non-null form, even an empty one, is sent as a POST body exactly as given, so it
			// must already be URL-encoded.
			if (form != null) {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				OutputStream out = connection.getOutputStream();
				out.write((csrf == null ? form : form + "&_csrf=" + csrf).getBytes(StandardCharsets.UTF_8));
				out.close();
			}
			status = connection.getResponseCode();
			location = connection.getHeaderField("Location");
			List<String> set_cookies = connection.getHeaderFields().get("Set-Cookie");
			if (set_cookies != null) {
				for (String set_cookie : set_cookies) {
					for (HttpCookie parsed : HttpCookie.parse(set_cookie)) {
						cookies.put(parsed.getName(), parsed.getValue());
					}
				}
			}
			// From status 400 on, getInputStream throws, so the error stream is read instead; a
			// null stream gives "".
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			String page = in == null ? "" : StreamUtils.copyToString(in, StandardCharsets.UTF_8);
			String token = find("name=.?_csrf.? value=.?([\\w-]+)", page);
			csrf = token == null ? csrf : token;
			return page;
		}
	}

	/** The user's current RFC 6238 code. */
	protected static String totp(String secret) throws Exception {
		String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
		ByteArrayOutputStream key = new ByteArrayOutputStream();
		int buffer = 0, bits = 0;
		for (char c : secret.toCharArray()) {
			// A character outside the alphabet, such as lowercase or '=', gives -1 and sets every
			// bit, so secrets must be uppercase and unpadded.
			buffer = (buffer << 5) | alphabet.indexOf(c);
			bits += 5;
			// Sixteen characters give 80 bits, exactly 10 bytes; fewer than 8 leftover bits are
			// dropped.
			if (bits >= 8) {
				key.write((buffer >> (bits - 8)) & 0xff);
				bits -= 8;
			}
		}
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key.toByteArray(), "HmacSHA1"));
		// The counter is Unix time in 30-second steps, e.g. 90,000 ms gives step 3.
		byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30000).array());
		int offset = hash[hash.length - 1] & 0xf;
		// Clearing the sign bit and taking the remainder by 1,000,000 gives six zero-padded
		// digits, e.g. 1234 becomes 001234.
		return String.format("%06d", (ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7fffffff) % 1000000);
	}

	protected static String find(String regex, String text) {
		Matcher matcher = Pattern.compile(regex).matcher(text);
		return matcher.find() ? matcher.group(1) : null;
	}

	/** The last line the stand-in wrote to its outbox. */
	protected static String lastOutbox() throws Exception {
		// The path is relative to the working directory; an empty log makes get(-1) throw.
		List<String> lines = Files.readAllLines(Paths.get("stubs/outbox.log"));
		return lines.get(lines.size() - 1);
	}
}
