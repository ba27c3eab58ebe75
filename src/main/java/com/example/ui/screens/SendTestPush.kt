package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.notifications.GacNotificationManager

private suspend fun sendTestPush(
    context: Context,
    busyAction: MutableState<String?>,
    selectedTestChannel: MutableState<String>,
    actionFeedback: MutableState<String>
) {
    busyAction.value = "test_push"
    // The channel is read once, so a selection change during the send has no effect.
    val channel = selectedTestChannel.value
    val result = GacNotificationManager.sendRealTestPushToThisDevice(context, channel)
    // trim drops the stray spaces left when the error code or error is null.
    val feedback = if (result.ok) {
        "Real FCM accepted (${result.fcmMessageName}). Watch notification tray/banner."
    } else {
        "Test push failed [${result.stage} / HTTP ${result.httpStatus}]: ${result.fcmErrorCode ?: ""} ${result.error ?: ""}".trim()
    }
    actionFeedback.value = feedback
    busyAction.value = null
}
