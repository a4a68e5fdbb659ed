package com.velrinix.service.token;

import org.springframework.security.oauth2.provider.token.store.InMemoryTokenStore;

/**
 * Access tokens, kept in this process.
 */
public class CustomTokenStore extends InMemoryTokenStore {
}
