/*
 * With LoginService mocked, checks that CustomAuthenticationProvider returns null when the
 * server's answer is "timeout" or JSON without "success". In Spring Security, null leaves the
 * sign-in to other providers.
 */
package com.velrinix;

import static org.junit.Assert.assertNull;
import static org.mockito.Mockito.when;

import com.velrinix.auth.CustomAuthenticationProvider;
import com.velrinix.service.LoginService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;

@RunWith(MockitoJUnitRunner.class)
public class CustomAuthenticationProviderTest {

	@Mock
	LoginService loginService;

	@InjectMocks
	CustomAuthenticationProvider provider;

	private Authentication signIn(String answer) {
		// The provider must ask with write_log true. A call with other arguments gets Mockito's
		// default null answer.
		when(loginService.authenticationRequest("alice", "123456", true)).thenReturn(answer);
		return provider.authenticate(new UsernamePasswordAuthenticationToken("alice", "123456"));
	}

	@Test
	public void unreadableAnswerLeavesTheDecisionOpen() {
		assertNull(signIn("timeout"));
		assertNull(signIn("{}"));
	}
}
