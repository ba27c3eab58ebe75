/*
 * Implements ApkInstallHandler with framework calls that check install permission, open the
 * unknown-sources settings, and start the system package installer. launchInstaller checks that
 * the file exists, builds an intent with a FileProvider content URI through
 * createInstallApkIntent, and starts it. It reports any exception as false.
 */
package com.example.update

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File

object ApkInstaller : ApkInstallHandler {

    const val APK_MIME_TYPE = "application/vnd.android.package-archive"

    fun fileProviderAuthority(context: Context): String {
        // FileProvider.getUriForFile needs this to match the provider's declared authority; for
        // package a.b the result is a.b.fileprovider.
        return "${context.packageName}.fileprovider"
    }

    override fun canRequestPackageInstalls(context: Context): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Any exception from the package manager counts as not allowed.
            runCatching { context.packageManager.canRequestPackageInstalls() }.getOrDefault(false)
        } else {
            // Below API 26 there is no per-app install permission to query, so this reports true.
            true
        }
    }

    override fun createUnknownAppsSettingsIntent(context: Context): Intent {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}")
            )
        } else {
            Intent(Settings.ACTION_SECURITY_SETTINGS)
        }
    }

    override fun createInstallApkIntent(
        context: Context,
        apkFile: File,
        fromActivity: Boolean
    ): Intent {
        val apkUri = FileProvider.getUriForFile(
            context,
            fileProviderAuthority(context),
            apkFile
        )

        return Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(apkUri, APK_MIME_TYPE)
            // Lets the installer read the content URI; without it the installer cannot open the
            // file.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

            if (!fromActivity) {
                // A non-Activity context, such as the Application, can only start an activity in a
                // new task.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        }
    }

    override fun launchInstaller(context: Context, apkFile: File): Boolean {
        if (!apkFile.exists() || !apkFile.isFile) return false

        // getUriForFile throws for files outside the provider's configured paths, and
        // startActivity throws when nothing handles the intent; both yield false.
        return runCatching {
            val fromActivity = context is Activity
            val intent = createInstallApkIntent(
                context = context,
                apkFile = apkFile,
                fromActivity = fromActivity
            )

            context.startActivity(intent)
            true
        }.getOrDefault(false)
    }
}
