package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.notifications.GacNotificationManager

private suspend fun registerForPush(
    context: Context,
    busyAction: MutableState<String?>,
    actionFeedback: MutableState<String>
) {
    busyAction.value = "register"
    // Only the message part of the returned pair is shown, and the first part is ignored.
    val (_, message) = GacNotificationManager.ensureTokenAndRegisterNow(context)
    actionFeedback.value = message
    busyAction.value = null
}
