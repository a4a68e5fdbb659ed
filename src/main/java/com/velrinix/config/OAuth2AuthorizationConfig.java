/*
 * Sets up a Spring Security OAuth2 authorization server whose clients, authorization codes, tokens
 * and approvals are kept by the project's custom services. Spring calls the three configure
 * methods at startup. They pull in the beans declared below and the authentication manager that
 * WebSecurityConfig exposes. Because the class is a @Configuration, a call such as tokenStore()
 * inside configure returns the single container-managed bean, not a new object each time.
 */
package com.velrinix.config;

import com.velrinix.service.approval.CustomApprovalStore;
import com.velrinix.service.client.CustomClientDetailsService;
import com.velrinix.service.code.CustomAuthorizationCodeService;
import com.velrinix.service.token.CustomTokenStore;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.oauth2.config.annotation.configurers.ClientDetailsServiceConfigurer;
import org.springframework.security.oauth2.config.annotation.web.configuration.AuthorizationServerConfigurerAdapter;
import org.springframework.security.oauth2.config.annotation.web.configuration.EnableAuthorizationServer;
import org.springframework.security.oauth2.config.annotation.web.configurers.AuthorizationServerEndpointsConfigurer;
import org.springframework.security.oauth2.config.annotation.web.configurers.AuthorizationServerSecurityConfigurer;
import org.springframework.security.oauth2.provider.ClientDetailsService;
import org.springframework.security.oauth2.provider.approval.ApprovalStore;
import org.springframework.security.oauth2.provider.approval.InMemoryApprovalStore;
import org.springframework.security.oauth2.provider.code.AuthorizationCodeServices;
import org.springframework.security.oauth2.provider.token.TokenStore;
import org.springframework.security.oauth2.provider.token.store.InMemoryTokenStore;

@Configuration
@EnableAuthorizationServer
public class OAuth2AuthorizationConfig extends AuthorizationServerConfigurerAdapter {
	/**
	 * Resolved by bean name, which WebSecurityConfig publishes through its overridden
	 * authenticationManagerBean method. The endpoints use it to check user credentials, which the
	 * password grant needs.
	 */
	@Autowired
	@Qualifier("authenticationManagerBean")
	private AuthenticationManager authenticationManager;

	public OAuth2AuthorizationConfig() {
		super();
	}

	@Override
	public void configure(final ClientDetailsServiceConfigurer clients) throws Exception {
		clients.withClientDetails(clientDetailsService());
	}

	@Override
	public void configure(final AuthorizationServerEndpointsConfigurer endpoints) throws Exception {
		// Wiring the custom code, token and approval stores here replaces the framework's default
		// in-memory ones for the authorization and token endpoints.
		endpoints.authorizationCodeServices(authorizationCodeServices()).tokenStore(tokenStore()).approvalStore(approvalStore()).authenticationManager(authenticationManager);
	}

	@Override
	public void configure(final AuthorizationServerSecurityConfigurer oauthServer) throws Exception {
		// Lets clients send client_id and client_secret as form parameters to the token endpoint,
		// not only through HTTP Basic.
		oauthServer.allowFormAuthenticationForClients();
		// The public-key endpoint is open to anyone, while the token-check endpoint needs an
		// authenticated caller.
		oauthServer.tokenKeyAccess("permitAll()").checkTokenAccess("isAuthenticated()");
	}
	
	// beans
	@Bean
	public ClientDetailsService clientDetailsService() {
		return new CustomClientDetailsService();
	}
	
	@Bean
	public AuthorizationCodeServices authorizationCodeServices() {
		return new CustomAuthorizationCodeService();
	}
	
	@Bean
	public TokenStore tokenStore() {
		return new CustomTokenStore();
	}

	@Bean
	public ApprovalStore approvalStore() {
		return new CustomApprovalStore();
	}
	
	//spring default implementation
	@Bean
	public TokenStore inMemoryTokenStore(){
		return new InMemoryTokenStore();
	}
	
	//spring default implementation
	@Bean
	public ApprovalStore inMemoryApprovalStore() {
		return new InMemoryApprovalStore();
	}
}
