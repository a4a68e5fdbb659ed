/*
 * STAND-IN, not part of the portal: a small replacement for the authentication server that the
 * portal asks at Config.VFRONT_IP_ADDRESS (and for FCM's /fcm/send), for trying and testing the
 * portal on one machine. It answers only the commands that the portal sends, computed from
 * stubs/users.properties and from what earlier commands stored in memory.
 *
 * Run from the project root: java stubs/AuthServerStub.java [port] (default 443, keystore.p12).
 * Texts that a real server would send by SMS go to stubs/outbox.log.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AuthServerStub {

	static final Properties data = new Properties();
	static final SecureRandom random = new SecureRandom();
	static SecretKey qrKey;

	// what the commands store
	static final Map<String, String> provisioned = new ConcurrentHashMap<>();   // "user.mobile" -> "Y"
	static final Map<String, String> activations = new ConcurrentHashMap<>();   // activation key -> user
	static final Map<String, String> sentCodes = new ConcurrentHashMap<>();     // user -> one-time code
	static final Map<String, String> qrLogins = new ConcurrentHashMap<>();      // payload -> "" or scanning user
	static final Map<String, String[]> devices = new ConcurrentHashMap<>();     // user -> {push token, hmac key}
	static final Map<String, String[]> pushes = Collections.synchronizedMap(new LinkedHashMap<>()); // index_key -> {user, status, validated}, oldest first
	static final Map<String, Function<Map<String, String>, String>> commands = new HashMap<>();

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
		try (FileInputStream in = new FileInputStream("stubs/users.properties")) {
			data.load(in);
		}
		KeyGenerator generator = KeyGenerator.getInstance("AES");
		generator.init(128);
		qrKey = generator.generateKey();
		registerCommands();

		char[] password = "changeit".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream("keystore.p12")) {
			keyStore.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", AuthServerStub::handle);
		server.start();
		System.out.println("authentication server stand-in on https://localhost:" + port);
	}

	static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		int status = 200;
		byte[] body;
		String type = "application/json; charset=UTF-8";
		try {
			if (path.startsWith("/qrcode/") && !path.contains("..")) {
				Path file = Paths.get("qrcode", path.substring("/qrcode/".length()));
				if (Files.isRegularFile(file)) {
					body = Files.readAllBytes(file);
					type = "image/png";
				} else {
					status = 404;
					body = "not found".getBytes(StandardCharsets.UTF_8);
				}
			} else if (path.equals("/fcm/send")) {
				String answer = fcmSend(exchange.getRequestHeaders().getFirst("Authorization"),
						new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				status = answer == null ? 401 : 200;
				body = (answer == null ? "Unauthorized" : answer).getBytes(StandardCharsets.UTF_8);
			} else {
				Map<String, String> params = new HashMap<>();
				parse(exchange.getRequestURI().getRawQuery(), params);
				parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
				Function<Map<String, String>, String> command = commands.get(path + "?" + params.get("cmd"));
				System.out.println(path + " " + params);
				if (command == null) {
					status = 404;
					body = json("success", "false", "message", "unknown command").getBytes(StandardCharsets.UTF_8);
				} else {
					body = command.apply(params).getBytes(StandardCharsets.UTF_8);
				}
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			status = 500;
			body = json("success", "false", "message", String.valueOf(e)).getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	static void parse(String form, Map<String, String> params) {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	/** A JSON object of string values from name, value pairs. */
	static String json(String... pairs) {
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			sb.append(i == 0 ? "" : ",").append(quote(pairs[i])).append(":").append(quote(pairs[i + 1]));
		}
		return sb.append("}").toString();
	}

	static String quote(String value) {
		return value == null ? "null" : "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	static boolean known(String user) {
		return user != null && data.getProperty("user." + user + ".secret") != null;
	}

	static String flag(String user, String what) {
		return provisioned.getOrDefault(user + "." + what, data.getProperty("user." + user + "." + what, "N"));
	}

	static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	static String randomHex(int bytes) {
		byte[] value = new byte[bytes];
		random.nextBytes(value);
		return hex(value);
	}

	static String sixDigits() {
		return String.format("%06d", random.nextInt(1000000));
	}

	static void outbox(String line) {
		System.out.println("outbox: " + line);
		try (FileWriter out = new FileWriter("stubs/outbox.log", true)) {
			out.write(line + "\n");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** RFC 6238 code of a base32 secret for the 30-second step counter. */
	static String totp(String secret, long counter) {
		try {
			byte[] key = base32(secret);
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key, "HmacSHA1"));
			byte[] hash = mac.doFinal(java.nio.ByteBuffer.allocate(8).putLong(counter).array());
			int offset = hash[hash.length - 1] & 0xf;
			int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16) | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
			return String.format("%06d", binary % 1000000);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static byte[] base32(String secret) {
		String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		int buffer = 0, bits = 0;
		for (char c : secret.toUpperCase().replace("=", "").toCharArray()) {
			buffer = (buffer << 5) | alphabet.indexOf(c);
			bits += 5;
			if (bits >= 8) {
				out.write((buffer >> (bits - 8)) & 0xff);
				bits -= 8;
			}
		}
		return out.toByteArray();
	}

	/** The user's current time-based code (one step either side), or a code sent to the user, used once. */
	static boolean checkCode(String user, String code) {
		if (!known(user) || code == null) {
			return false;
		}
		if (code.equals(sentCodes.get(user))) {
			sentCodes.remove(user);
			return true;
		}
		long step = System.currentTimeMillis() / 30000;
		String secret = data.getProperty("user." + user + ".secret");
		for (long counter = step - 1; counter <= step + 1; counter++) {
			if (totp(secret, counter).equals(code)) {
				return true;
			}
		}
		return false;
	}

	static String encrypt(String text) {
		try {
			byte[] iv = new byte[16];
			random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, qrKey, new IvParameterSpec(iv));
			return hex(iv) + hex(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String hmac(String key, String text) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			return hex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String fail(String message) {
		return json("success", "false", "message", message);
	}

	static String airPush(String code, String detail, String... more) {
		String[] pairs = new String[8 + more.length];
		String[] base = {"result", "100".equals(code) ? "true" : "false", "resultCode", code, "resultDetail", detail, "code", code};
		System.arraycopy(base, 0, pairs, 0, 8);
		System.arraycopy(more, 0, pairs, 8, more.length);
		return json(pairs);
	}

	static String issueActivation(String user) {
		String key = randomHex(8);
		activations.put(key, user);
		return key;
	}

	static void registerCommands() {
		commands.put("/oauth.do?getClientSecret", p -> {
			String secret = data.getProperty("client." + p.get("client_id") + ".secret");
			return secret == null ? fail("unknown client") : json("success", "true", "client_secret", secret);
		});
		commands.put("/portal.do?AuthPortal.authenticationRequest", p -> {
			boolean ok = checkCode(p.get("user_name"), p.get("code"));
			if ("true".equals(p.get("write_log"))) {
				System.out.println("log: sign-in of " + p.get("user_name") + (ok ? " passed" : " failed"));
			}
			return json("success", String.valueOf(ok));
		});
		commands.put("/portal.do?AuthPortal.requestCodeForVpn", p -> {
			if (!known(p.get("user_name"))) return fail("unknown user");
			String code = sixDigits();
			sentCodes.put(p.get("user_name"), code);
			return json("success", "true", "code", code);
		});
		commands.put("/portal.do?AuthPortal.redirect", p -> known(p.get("user_name"))
				? json("success", "true", "activation_code", issueActivation(p.get("user_name"))) : fail("unknown user"));
		commands.put("/portal.do?AuthPortal.onepassCheck", p -> checkCode(p.get("user_name"), p.get("code"))
				? json("success", "true", "nextPage", "vpnInit") : fail("code does not match"));
		commands.put("/portal.do?AuthPortal.thirdPartyStart", p -> {
			String user = p.get("user_name");
			if (!known(user) || data.getProperty("client." + p.get("client_id") + ".secret") == null) return fail("unknown user or client");
			boolean any = "Y".equals(flag(user, "mobile")) || "Y".equals(flag(user, "card")) || "Y".equals(flag(user, "feature"));
			return json("success", "true", "provision", any ? "Y" : "N");
		});
		commands.put("/portal.do?AuthPortal.getMainPageInfo", p -> {
			String user = p.get("user_name");
			if (!known(user)) return fail("unknown user");
			List<String> menu = List.of(data.getProperty("user." + user + ".menu", "").split(","));
			return json("success", "true",
					"two_auth_portal_velrinix_mobile_flag", menu.contains("otp") ? "Y" : "N",
					"two_auth_portal_card_otp_flag", menu.contains("card") ? "Y" : "N",
					"two_auth_portal_email_flag", menu.contains("email") ? "Y" : "N",
					"two_auth_portal_push_flag", menu.contains("push") ? "Y" : "N",
					"two_auth_portal_sms_flag", menu.contains("sms") ? "Y" : "N",
					"velrinix_mobile_provision", String.valueOf("Y".equals(flag(user, "mobile"))),
					"hardware_otp_regist", String.valueOf("Y".equals(flag(user, "card"))),
					"feature_phone_provision", String.valueOf("Y".equals(flag(user, "feature"))));
		});
		// The licence check stays in force: the stand-in never grants a licence.
		commands.put("/portal.do?AuthPortal.checkVelriNixMobileLicense", p ->
				json("success", "false", "license_total", data.getProperty("license_total", "0"), "message", "no licence left"));
		commands.put("/portal.do?AuthPortal.sendAirMobileAppInstallSms", p -> {
			if (!known(p.get("user_name"))) return fail("unknown user");
			outbox(p.get("user_name") + " install " + p.get("os_type") + " app, portal " + p.get("portal_ip"));
			return json("success", "true");
		});
		commands.put("/portal.do?Provision.qrAirMobileProvision", p -> {
			if (!known(p.get("user_name"))) return fail("unknown user");
			String enc_url = encrypt("provision|" + p.get("user_name") + "|" + p.get("portal_ip") + "|" + randomHex(8));
			activations.put(enc_url, p.get("user_name"));
			return json("success", "true", "enc_url", enc_url);
		});
		commands.put("/portal.do?Provision.sendAirMobileProvisionSms", p -> {
			if (!known(p.get("user_name"))) return fail("unknown user");
			outbox(p.get("user_name") + " activation " + issueActivation(p.get("user_name")));
			return json("success", "true", "sms_provision_life_time", data.getProperty("sms_provision_life_time"));
		});
		commands.put("/portal.do?Provision.registAirMobileDevice", p -> {
			String user = p.get("activation_code") == null ? null : activations.remove(p.get("activation_code"));
			if (user == null || p.get("push_token") == null || p.get("push_token").isEmpty()) return fail("unknown activation code");
			String hmac_key = randomHex(16);
			devices.put(user, new String[] {p.get("push_token"), hmac_key});
			provisioned.put(user + ".mobile", "Y");
			return json("success", "true", "user_name", user, "hmac_key", hmac_key);
		});
		commands.put("/portal.do?AuthPortal.checkPushMgr", p -> {
			String user = p.get("user_name");
			if (!known(user)) return fail("unknown user");
			return json("success", "true", "isApprover", flag(user, "approver"), "velrinixMobile_mgr_push_flag", flag(user, "push"));
		});
		commands.put("/portal.do?AuthPortal.getAuthMgrList", p -> {
			StringBuilder list = new StringBuilder();
			for (String name : data.stringPropertyNames()) {
				String user = name.replaceAll("^user\\.(.*)\\.secret$", "$1");
				if (!user.equals(name) && "Y".equals(flag(user, "approver")) && "Y".equals(flag(user, "push"))) {
					list.append(list.length() == 0 ? "" : ",").append(json("user_name", user));
				}
			}
			return "{\"success\":\"true\",\"list\":[" + list + "]}";
		});
		commands.put("/portal.do?AuthPortal.twoAuthSend", p -> {
			if (!known(p.get("user_name"))) return fail("unknown user");
			String code = sixDigits();
			sentCodes.put(p.get("user_name"), code);
			outbox(p.get("user_name") + " " + p.get("send_type") + " code " + code);
			return json("success", "true");
		});
		commands.put("/vfront.do?saveSecondaryMethod_f3_2", p -> {
			if (!known(p.get("user_name")) || !"1".equals(p.get("OTP_flag"))) return fail("unknown user or method");
			provisioned.put(p.get("user_name") + ".feature", "Y");
			return json("success", "true");
		});
		commands.put("/portal.do?AuthPortal.getEncryptedURL", p -> {
			if (data.getProperty("client." + p.get("client_id") + ".secret") == null) return fail("unknown client");
			String enc_url = encrypt("login|" + p.get("client_id") + "|" + p.get("ip_addr") + "|" + randomHex(8));
			qrLogins.put(enc_url, "");
			return json("success", "true", "enc_url", enc_url);
		});
		commands.put("/portal.do?AuthPortal.qrScanRequest", p -> {
			String[] parts = String.valueOf(p.get("data")).split(":");
			if (parts.length != 3 || !"".equals(qrLogins.get(parts[0]))) return fail("unknown QR code");
			if (!checkCode(parts[1], parts[2])) return fail("code does not match");
			qrLogins.put(parts[0], parts[1]);
			return json("success", "true");
		});
		commands.put("/portal.do?AuthPortal.checkQrLogin", p -> {
			String user = qrLogins.get(String.valueOf(p.get("data")));
			if (user == null || user.isEmpty()) return fail("not scanned");
			qrLogins.remove(p.get("data"));
			String code = sixDigits();
			sentCodes.put(user, code);
			return json("success", "true", "user_name", user, "code", code);
		});
		commands.put("/portal.do?AirPush.selectRequestUserInfo", p -> known(p.get("user_name"))
				? airPush("100", "user found", "user_name", p.get("user_name")) : airPush("510", "unknown user"));
		commands.put("/portal.do?AirPush.selectDeviceInfo", p -> {
			String[] device = p.get("user_name") == null ? null : devices.get(p.get("user_name"));
			return device == null ? airPush("511", "no device")
					: airPush("100", "device found", "push_token", device[0], "server_key", data.getProperty("fcm.server_key"));
		});
		commands.put("/portal.do?AirPush.insertAirPush", p -> {
			if (!devices.containsKey(String.valueOf(p.get("user_name")))) return airPush("511", "no device");
			String index_key = randomHex(32);
			pushes.put(index_key, new String[] {p.get("user_name"), "W", "N"});
			return airPush("100", "push inserted from " + p.get("request_ip_address"), "index_key", index_key);
		});
		commands.put("/portal.do?AirPush.checkAirPush", p -> {
			String[] push = pushes.get(String.valueOf(p.get("index_key")));
			return push == null ? airPush("513", "unknown push") : json("result", "true", "resultCode", "100", "resultDetail", "push status", "code", push[1]);
		});
		commands.put("/portal.do?AirPush.validateResponse", p -> {
			String[] push = pushes.get(String.valueOf(p.get("index_key")));
			if (push == null) return airPush("513", "unknown push");
			String expected = hmac(devices.get(push[0])[1], String.valueOf(p.get("data")));
			boolean match = MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), String.valueOf(p.get("hmac")).toLowerCase().getBytes(StandardCharsets.UTF_8));
			return match ? airPush("100", "hmac matches") : airPush("512", "hmac does not match");
		});
		commands.put("/portal.do?AirPush.updateAirPush", p -> {
			String[] push = pushes.get(String.valueOf(p.get("index_key")));
			if (push == null || p.get("push_status") == null) return airPush("513", "unknown push");
			push[1] = p.get("push_status");
			return airPush("100", "push status " + push[1]);
		});
		commands.put("/portal.do?AirPush.validateAirPush", p -> {
			String[] push = pushes.get(String.valueOf(p.get("index_key")));
			if (push == null) return airPush("513", "unknown push");
			push[2] = "Y";
			return airPush("100", "push received");
		});
		commands.put("/portal.do?AirPush.syncAirPush", p -> {
			String user = null;
			for (Map.Entry<String, String[]> device : devices.entrySet()) {
				if (device.getValue()[0].equals(p.get("token"))) user = device.getKey();
			}
			if (user == null) return airPush("511", "unknown device");
			String newest = null;
			synchronized (pushes) {
				for (Map.Entry<String, String[]> push : pushes.entrySet()) {
					if (push.getValue()[0].equals(user) && "W".equals(push.getValue()[1])) newest = push.getKey();
				}
			}
			return newest == null ? airPush("514", "no pending push") : airPush("100", "pending push", "index_key", newest);
		});
	}

	/** FCM's send: the server key must match and the device token be registered; null when the key is wrong. */
	static String fcmSend(String authorization, String message) {
		if (!("key=" + data.getProperty("fcm.server_key")).equals(authorization)) {
			return null;
		}
		Matcher to = Pattern.compile("\"to\"\\s*:\\s*\"([^\"]*)\"").matcher(message);
		boolean registered = false;
		if (to.find()) {
			for (String[] device : devices.values()) {
				registered |= device[0].equals(to.group(1));
			}
		}
		if (!registered) {
			// Both replies omit canonical_ids, which FCM's legacy send response carries.
			return "{\"multicast_id\":" + random.nextInt(Integer.MAX_VALUE) + ",\"success\":0,\"failure\":1,\"results\":[{\"error\":\"NotRegistered\"}]}";
		}
		// Unlike FCM, which delivers the message to the device, this stub only appends it to
		// stubs/outbox.log.
		outbox("fcm " + message);
		return "{\"multicast_id\":" + random.nextInt(Integer.MAX_VALUE) + ",\"success\":1,\"failure\":0,\"results\":[{\"message_id\":\"" + randomHex(8) + "\"}]}";
	}
}
