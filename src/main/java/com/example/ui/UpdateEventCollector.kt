package com.example.ui

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import com.example.update.ApkInstaller
import com.example.update.AppUpdateEvent
import com.example.update.AppUpdateViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * A [FlowCollector] that reacts to [AppUpdateEvent]s emitted by the
 * [AppUpdateViewModel] by launching the package installer or requesting the
 * unknown-apps permission.
 */
private class UpdateEventCollector(
    private val context: Context,
    private val updateViewModel: AppUpdateViewModel,
    private val scope: CoroutineScope,
    private val unknownAppsPermissionLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>
) : FlowCollector<AppUpdateEvent> {

    /**
     * Each event triggers at most one installer or settings launch, and a failed launch is
     * reported back to the ViewModel.
     */
    override suspend fun emit(event: AppUpdateEvent) {
        when (event) {
            is AppUpdateEvent.LaunchPackageInstaller -> {
                // launchInstaller signals failure through its return value, and only a false
                // result is reported.
                val launched = ApkInstaller.launchInstaller(context, event.apkFile)
                if (!launched) {
                    // Notify the ViewModel that the installer could not be launched.
                    updateViewModel.reportInstallLaunchFailed()
                }
            }
            AppUpdateEvent.RequestUnknownAppsPermission -> {
                // Launching can throw, for example when no activity handles the settings intent,
                // so it is reported as a failed launch.
                try {
                    unknownAppsPermissionLauncher.launch(
                        ApkInstaller.createUnknownAppsSettingsIntent(context)
                    )
                } catch (t: Throwable) {
                    updateViewModel.reportInstallLaunchFailed()
                }
            }
        }
    }
}
