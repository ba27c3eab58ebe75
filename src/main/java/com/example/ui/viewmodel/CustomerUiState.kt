/*
 * Holds an immutable snapshot of the customer screen state. Every field has a default, so
 * CustomerUiState() gives a non-loading state with no messages.
 */
package com.example.ui.viewmodel

import com.example.model.AccountLinkConflict

data class CustomerUiState(
 val loading: Boolean = false,
 val authError: String? = null,
 val statusMessage: String? = null,
 val linkConflict: AccountLinkConflict? = null,
 val showAuthSheet: Boolean = false,
 val authPromptReason: String? = null,
 val openCartOnAuthSuccess: Boolean = false,
 val reopenCartEventNonce: Int = 0,
 val reorderBanner: String? = null
)
