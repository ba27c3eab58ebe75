package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.notifications.GacNotificationManager

private suspend fun checkHealthEndpoint(
    context: Context,
    busyAction: MutableState<String?>,
    actionFeedback: MutableState<String>
) {
    // Unlike refreshWorkerHealth, this reports worker health without refreshing the diagnostics
    // snapshot.
    busyAction.value = "health"
    val msg = GacNotificationManager.checkWorkerHealth(context)
    actionFeedback.value = "Worker /health → $msg"
    busyAction.value = null
}
