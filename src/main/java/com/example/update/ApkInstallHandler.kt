package com.example.update

import android.content.Context
import android.content.Intent
import java.io.File

/**
 * Each method takes a Context per call instead of holding one. ApkInstaller is the implementation.
 */
interface ApkInstallHandler {
    /**
     * Returns whether the current app can be asked to install arbitrary APKs.
     */
    fun canRequestPackageInstalls(context: Context): Boolean

    /**
     * Creates the settings deep link used when the user needs to allow unknown-app installs.
     */
    fun createUnknownAppsSettingsIntent(context: Context): Intent

    /**
     * Builds the installer intent without launching it.
     */
    fun createInstallApkIntent(
        context: Context,
        apkFile: File,
        fromActivity: Boolean
    ): Intent

    /**
     * Launches the package installer for an existing APK file exposed through FileProvider.
     * Returns false if the file is missing or the installer could not be started.
     */
    fun launchInstaller(context: Context, apkFile: File): Boolean
}
