package com.example.notifications

/**
 * Result of the end-to-end test push through the Push Worker and FCM.
 */
data class TestPushDiagnosticResult(
    val ok: Boolean,
    val stage: String,
    val httpStatus: Int,
    val fcmMessageName: String? = null,
    val fcmErrorCode: String? = null,
    val error: String? = null,
    val tokenRegisteredInFirestore: Boolean = false,
)
