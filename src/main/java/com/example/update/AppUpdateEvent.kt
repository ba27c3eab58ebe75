/*
 * One-off update actions for the UI: request install permission or launch the installer.
 */
package com.example.update

import java.io.File

sealed class AppUpdateEvent {
    data object RequestUnknownAppsPermission : AppUpdateEvent()
    data class LaunchPackageInstaller(val apkFile: File) : AppUpdateEvent()
}
