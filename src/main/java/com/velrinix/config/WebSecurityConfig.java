/*
 * Secures the portal's browser pages with form login, a public allow-list of paths, HTTPS-only
 * access and CSRF checks on everything not listed as exempt. It also exposes the authentication
 * manager as a bean so the OAuth2 authorization server can use it to authenticate users.
 */
package com.velrinix.config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;

@Configuration
@EnableWebSecurity
public class WebSecurityConfig extends WebSecurityConfigurerAdapter {
	private final Logger logger = LoggerFactory.getLogger(getClass());

	@Override
	public void configure(final HttpSecurity http) throws Exception {
		// Turning off frame options drops the X-Frame-Options header, so portal pages can be shown
		// inside frames.
		http.headers().frameOptions().disable();
		// Rules are checked in order and the first match wins, so a path listed as permitAll never
		// reaches anyRequest().authenticated(). Failed logins redirect to /error?code=700 and
		// access denials show /error?code=401. requiresSecure redirects plain HTTP requests to
		// HTTPS.
		http
			.authorizeRequests()
				.antMatchers(
					"/QRLogin/**",
					"/webjars/**",
					"/css/**",
					"/img/**",
					"/WEB-INF/**",
					"/tiles/**",
					"/js/**",
					"/favicon.ico",
					"/error").permitAll()
				.antMatchers(
					"/view/**",
					"/api/**",
					"/init/**",
					"/token/**").permitAll()
				.antMatchers(
					"/VelriNixMobileInterface.do",  //Velrinix 모바일 앱
					"/airPush.do").permitAll()     //푸시
				.anyRequest().authenticated()
				.and()
					.formLogin().loginProcessingUrl("/j_spring_security_check.do")
						.loginPage("/request")
						.failureUrl("/error?code=700")
						.usernameParameter("j_username")
						.passwordParameter("j_password")
						.permitAll()
					.and()
						.logout().logoutUrl("/logout").deleteCookies("JSESSIONID").permitAll()
							// the logout link is a GET, which CSRF protection would otherwise refuse
							.logoutRequestMatcher(new AntPathRequestMatcher("/logout"))
					.and()
						.exceptionHandling().accessDeniedPage("/error?code=401")
					.and()
						.requiresChannel().anyRequest().requiresSecure()
					.and()
				// The portal's own forms carry the CSRF token. The mobile app, third-party starts and
				// the JSON API are called from outside these pages, so they go without it.
				.csrf().ignoringAntMatchers("/VelriNixMobileInterface.do", "/airPush.do", "/QRLogin/**", "/init/**", "/api/**");
	}

	/**
	 * The bean is registered under the name authenticationManagerBean, which
	 * OAuth2AuthorizationConfig injects by that qualifier.
	 */
	@Bean
	@Override
	public AuthenticationManager authenticationManagerBean() throws Exception {
		return super.authenticationManagerBean();
	}
}
