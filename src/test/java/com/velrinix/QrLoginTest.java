/*
 * Walks the QR sign-in from both sides: a browser with a pending sign-in polls checkQrLogin while
 * a second client submits payload:user:code to validationQrLogin, and the code the poll then
 * returns signs the browser in through the login form. A second test checks that JSONP wrapping
 * happens only for a plain identifier as callback.
 */
package com.velrinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.Test;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public class QrLoginTest extends PortalTestSupport {

	private JSONObject newQrCode() throws Exception {
		// A new Browser with no session; the JSON carries the payload in code and the image URL in
		// location.
		return new JSONObject(new Browser().get("/api/qrcode?client_id=demo"));
	}

	@Test
	public void scannedQrCodeSignsTheBrowserIn() throws Exception {
		Browser browser = new Browser();
		browser.get("/init?user_name=bob&client_id=demo&app_name=App&parent=P");
		// Following the redirect from /init sets up the pending sign-in that /QRLogin shows.
		browser.get(browser.location);
		assertTrue(browser.get("/QRLogin").contains("Client: demo"));

		JSONObject qr = newQrCode();
		String payload = qr.getString("code");
		HttpsURLConnection image = (HttpsURLConnection) new java.net.URL(qr.getString("location")).openConnection();
		byte[] png = org.springframework.util.StreamUtils.copyToByteArray(image.getInputStream());
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(ImageIO.read(new ByteArrayInputStream(png)))));
		assertEquals(payload, new QRCodeReader().decode(bitmap).getText());

		Browser app = new Browser();
		// A wrong code must fail and leave the QR code unscanned, so the poll still reports false
		// until the right code is sent.
		assertEquals("false", new JSONObject(app.get("/QRLogin/validationQrLogin/" + payload + ":bob:000000")).getString("success"));
		assertEquals("false", new JSONObject(browser.get("/QRLogin/checkQrLogin/" + payload)).getString("success"));
		assertEquals("true", new JSONObject(app.get("/QRLogin/validationQrLogin/" + payload + ":bob:" + totp(BOB))).getString("success"));

		JSONObject state = new JSONObject(browser.get("/QRLogin/checkQrLogin/" + payload));
		assertEquals("bob", state.getString("user_name"));
		// The polled code serves as the password, and a successful login redirects on to
		// /oauth/authorize.
		browser.send("/j_spring_security_check.do", "j_username=bob&j_password=" + state.getString("code"));
		assertTrue(browser.location.contains("/oauth/authorize"));
	}

	@Test
	public void callbackMakesJsonpOnlyWhenItIsAnIdentifier() throws Exception {
		Browser browser = new Browser();
		assertTrue(browser.get("/api/qrcode?client_id=demo&callback=show.qr").matches("show\\.qr\\(\\{.*\"location\".*\\}\\)"));
		// show.qr is accepted with its dot, while alert(1)// here and 1cb below, which starts with
		// a digit, get plain JSON without a wrapper.
		assertTrue(browser.get("/api/qrcode?client_id=demo&callback=alert(1)//").startsWith("{"));
		String payload = newQrCode().getString("code");
		assertTrue(browser.get("/QRLogin/checkQrLogin/" + payload + "?callback=cb").startsWith("cb({"));
		assertTrue(browser.get("/QRLogin/checkQrLogin/" + payload + "?callback=1cb").startsWith("{"));
	}
}
