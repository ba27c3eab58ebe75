/*
 * Holds one immutable snapshot of diagnostic results for Firebase setup, the push token,
 * notification permissions and channels, device registration, the backend worker, recent push
 * events, Facebook login and the signing certificate. Every field has a default, so a no-argument
 * construction gives the state before any check has run.
 */
package com.example.diagnostics

/**
 * As a data class, a single field is changed with copy(), which returns a new instance. That
 * instance compares unequal to the old one whenever any field differs. Status fields are plain
 * Strings, so any text can be stored in them.
 */
data class AuthPushDiagnosticState(
    val firebaseInitialized: Boolean = false,
    val firebaseProjectId: String = "Unknown",
    val firebaseAuthState: String = "GUEST (Signed Out)",
    
    val fcmTokenGenerated: Boolean = false,
    val fcmTokenPreview: String = "None",
    val fcmTokenLength: Int = 0,
    
    val notificationPermissionGranted: Boolean = false,
    val osNotificationsEnabled: Boolean = false,
    val orderChannelStatus: String = "UNKNOWN",
    val promoChannelStatus: String = "UNKNOWN",
    
    val deviceRegistrationStatus: String = "PENDING",
    val deviceRegistrationDetail: String = "Not attempted yet",
    val registrationMode: String = "GUEST",
    
    val workerBaseUrl: String = "Not configured",
    val workerHealthStatus: String = "Not checked",
    val lastBackendResponseStatus: String = "None",
    
    val lastPushReceivedAt: String = "Never",
    val lastPushReceivedDetail: String = "None",
    val lastNotificationDisplayedAt: String = "Never",
    val lastNotificationDisplayedDetail: String = "None",
    val lastPushError: String = "None",
    val lastTestPushResult: String = "Not run yet",

    val facebookConfigStatus: String = "UNKNOWN",
    val facebookSdkStatus: String = "NOT_INITIALIZED",
    val facebookRedirectScheme: String = "fb000000000000000",
    val lastFacebookStage: String = "IDLE",
    val lastFacebookError: String = "None",
    
    val signingCert: SigningCertInfo = SigningCertInfo(),
)
