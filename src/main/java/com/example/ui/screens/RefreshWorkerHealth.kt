package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.diagnostics.AuthPushDiagnostics
import com.example.notifications.GacNotificationManager

private suspend fun refreshWorkerHealth(
    context: Context,
    busyAction: MutableState<String?>,
    actionFeedback: MutableState<String>
) {
    // busyAction holds the running action's key and goes back to null when the action completes.
    busyAction.value = "refresh"
    // The snapshot is refreshed first, so the feedback follows the updated diagnostics.
    AuthPushDiagnostics.refreshSnapshot(context)
    val health = GacNotificationManager.checkWorkerHealth(context)
    actionFeedback.value = "Refreshed · Worker: $health"
    busyAction.value = null
}
