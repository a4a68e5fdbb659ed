package com.velrinix.service.approval;

import org.springframework.security.oauth2.provider.approval.InMemoryApprovalStore;

/**
 * The users' scope approvals, kept in this process.
 */
public class CustomApprovalStore extends InMemoryApprovalStore {
}
