package com.velrinix.service.code;

import org.springframework.security.oauth2.provider.code.InMemoryAuthorizationCodeServices;

/**
 * Authorization codes, kept in this process.
 */
public class CustomAuthorizationCodeService extends InMemoryAuthorizationCodeServices {
}
