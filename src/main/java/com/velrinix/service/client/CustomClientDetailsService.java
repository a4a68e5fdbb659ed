/*
 * Builds an OAuth client on each lookup. The secret is fetched through the server's oauth
 * getClientSecret command. Scope qr, grant types authorization_code and password, and a redirect
 * URI of the local address plus client_id are fixed.
 */
package com.velrinix.service.client;

import com.velrinix.config.Config;
import com.velrinix.connection.HttpsConnection;
import com.velrinix.service.LoginService;

import java.util.Arrays;
import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.oauth2.provider.ClientDetails;
import org.springframework.security.oauth2.provider.ClientDetailsService;
import org.springframework.security.oauth2.provider.ClientRegistrationException;
import org.springframework.security.oauth2.provider.NoSuchClientException;
import org.springframework.security.oauth2.provider.client.BaseClientDetails;

/**
 * Clients registered on the authentication server: the secret comes from it, the rest is the
 * portal's one kind of client.
 */
public class CustomClientDetailsService implements ClientDetailsService {

	@Autowired
	private LoginService loginService;

	@Override
	public ClientDetails loadClientByClientId(String client_id) throws ClientRegistrationException {
		// Nothing is cached, so every lookup costs one HTTPS call, and a server that does not
		// answer looks like an unknown client.
		String client_secret = loginService.getClientSecret(new HttpsConnection().urlCreate("oauth", "getClientSecret"), client_id);
		if (client_secret == null) {
			throw new NoSuchClientException("No client with requested id: " + client_id);
		}
		BaseClientDetails client = new BaseClientDetails();
		client.setClientId(client_id);
		client.setClientSecret(client_secret);
		client.setScope(Collections.singleton("qr"));
		client.setAuthorizedGrantTypes(Arrays.asList("authorization_code", "password"));
		// Example: client_id demo is registered with Config.HTTPS + LOCAL_IP_ADDRESS + "/demo" as
		// its only redirect URI.
		client.setRegisteredRedirectUri(Collections.singleton(Config.HTTPS + Config.LOCAL_IP_ADDRESS + "/" + client_id));
		return client;
	}
}
