package com.velrinix.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.oauth2.config.annotation.web.configuration.EnableResourceServer;
import org.springframework.security.oauth2.config.annotation.web.configuration.ResourceServerConfigurerAdapter;

@Configuration
@EnableResourceServer
public class OAuth2ResourceConfig extends ResourceServerConfigurerAdapter {
	@Override
	public void configure(final HttpSecurity http) throws Exception {
		// On this chain, requests need no CSRF token and Basic credentials are refused.
		http.csrf().disable();
		http.httpBasic().disable();

		http
				.requestMatchers()
				.antMatchers("/rest/**").and()
				.authorizeRequests()
				.antMatchers("/uaa/authenticated/**").authenticated()
				.antMatchers("/uaa/register/**").permitAll()
				.antMatchers("/rest/**").hasAuthority("ROLE_USER")
				.anyRequest().authenticated();
	}
}
