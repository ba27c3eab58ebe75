/*
 * Renders the app-update flow from one AppUpdateUiState in two composables: a full card with a
 * status header, a panel comparing the installed and latest versions, and one action area per
 * status, and a compact home banner that is shown only while an update is available, downloading
 * or ready to install. Both copy state.status into a local val and branch on its subtype with
 * `is`. Both pick Dutch text when the language is NL and English otherwise, and hand every tap
 * back through the caller's lambdas instead of changing any state themselves. Error reasons become
 * full sentences through friendlyErrorText, and version and size labels come from AppUpdateLogic.
 */
package com.example.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.InstallMobile
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.model.AppLanguage
import com.example.ui.theme.GacTheme
import com.example.update.AppUpdateLogic
import com.example.update.AppUpdateStatus
import com.example.update.AppUpdateUiState
import com.example.update.UpdateErrorReason

/**
 * Draws the whole update flow for a settings-style screen without holding any state of its own.
 * The icon, title and colors are derived from the status first, then the header, the version panel
 * and a status-specific action area are drawn. Each tap only calls a callback, so the card changes
 * only after the caller supplies a new state. Idle and UpToDate call onCheckForUpdates,
 * UpdateAvailable calls onDownloadUpdate, Downloading calls onCancelDownload, ReadyToInstall calls
 * onInstallUpdate, and Error calls either download or check.
 */
@Composable
fun AppUpdateCard(
    language: AppLanguage,
    state: AppUpdateUiState,
    onCheckForUpdates: () -> Unit,
    onDownloadUpdate: () -> Unit,
    onCancelDownload: () -> Unit,
    onInstallUpdate: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Any language other than NL falls back to English for every visible string in this card,
    // including the error sentence passed down to friendlyErrorText.
    val isNl = language == AppLanguage.NL
    val colors = GacTheme.colors
    // Copied into a local val so every `when` below reads the same value and Kotlin can smart-cast
    // it to the matched subtype, which is what makes fields such as needsUnknownAppsPermission,
    // reason, progress and release reachable in the branches.
    val status = state.status

    // Idle, Checking and any status not listed fall into the else branch and share the generic
    // system-update icon.
    val headerIcon = when (status) {
        is AppUpdateStatus.UpToDate -> Icons.Default.CheckCircle
        is AppUpdateStatus.UpdateAvailable -> Icons.Default.SystemUpdate
        is AppUpdateStatus.Downloading -> Icons.Default.CloudDownload
        is AppUpdateStatus.ReadyToInstall -> {
            // A downloaded update that still needs permission to install unknown apps shows a
            // shield; the title, text and button further down switch on the same flag, so the four
            // stay consistent.
            if (status.needsUnknownAppsPermission) Icons.Default.Security else Icons.Default.InstallMobile
        }
        is AppUpdateStatus.Error -> Icons.Default.ErrorOutline
        else -> Icons.Default.SystemUpdate
    }

    // Short subtitle under the fixed heading. Idle reaches the final else and repeats the heading
    // text, because there is no step to report yet.
    val statusTitle = when (status) {
        is AppUpdateStatus.Checking -> {
            if (isNl) "Controleren op updates" else "Checking for updates"
        }
        is AppUpdateStatus.UpToDate -> {
            if (isNl) "App is up-to-date" else "App is up to date"
        }
        is AppUpdateStatus.UpdateAvailable -> {
            if (isNl) "Nieuwe update beschikbaar" else "New update available"
        }
        is AppUpdateStatus.Downloading -> {
            if (isNl) "Update downloaden..." else "Downloading update..."
        }
        is AppUpdateStatus.ReadyToInstall -> {
            if (status.needsUnknownAppsPermission) {
                if (isNl) "Toestemming vereist om te installeren" else "Permission needed to install"
            } else {
                if (isNl) "Update klaar om te installeren" else "Update ready to install"
            }
        }
        is AppUpdateStatus.Error -> {
            // Three download-side reasons share one title and INSTALL_FAILED has its own.
            // Everything else, which covers CHECK_FAILED and INVALID_METADATA, reads as a failed
            // check. Because this inner `when` has an else, a newly added reason would get the
            // check-failed title without a compile error, whereas friendlyErrorText will not
            // compile until it handles it.
            when (status.reason) {
                UpdateErrorReason.DOWNLOAD_FAILED,
                UpdateErrorReason.INTEGRITY_CHECK_FAILED,
                UpdateErrorReason.INVALID_DOWNLOAD_URL -> {
                    if (isNl) "Download mislukt" else "Download failed"
                }
                UpdateErrorReason.INSTALL_FAILED -> {
                    if (isNl) "Installeren niet gelukt" else "Installation could not start"
                }
                else -> {
                    if (isNl) "Controleren op updates mislukt" else "Update check failed"
                }
            }
        }
        else -> {
            if (isNl) "App-updates" else "App Updates"
        }
    }

    // Badge fill: the three active update steps use the call-to-action color, Error uses the error
    // container, and Idle, Checking and UpToDate stay on the neutral secondary surface.
    val badgeColor = when (status) {
        is AppUpdateStatus.UpdateAvailable,
        is AppUpdateStatus.Downloading,
        is AppUpdateStatus.ReadyToInstall -> colors.ctaPrimary
        is AppUpdateStatus.Error -> colors.errorContainer
        else -> colors.surfaceSecondary
    }

    // Each branch pairs with the same branch of badgeColor so the icon sits on its matching fill.
    // In Error, dark themes tint with the accent color and light themes with the error color.
    val iconTint = when (status) {
        is AppUpdateStatus.UpdateAvailable,
        is AppUpdateStatus.Downloading,
        is AppUpdateStatus.ReadyToInstall -> colors.onCtaPrimary
        is AppUpdateStatus.Error -> {
            if (colors.isDark) colors.accent else colors.error
        }
        else -> colors.accentText
    }

    // Unlike badgeColor, Downloading is not singled out here and keeps the default border. Only
    // UpdateAvailable and ReadyToInstall get the accent outline, and Error gets the error color at
    // 70% opacity.
    val borderColor = when (status) {
        is AppUpdateStatus.UpdateAvailable,
        is AppUpdateStatus.ReadyToInstall -> colors.accent
        is AppUpdateStatus.Error -> colors.error.copy(alpha = 0.7f)
        else -> colors.border
    }

    // The border modifier repeats the card's 16dp corner radius so the outline follows the rounded
    // edges. The test tag lets UI tests find this node; renaming it breaks any lookup that uses
    // the old tag.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .border(1.dp, borderColor, RoundedCornerShape(16.dp))
            .testTag("app_update_card"),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = colors.surface)
    ) {
        // Single 16dp-padded column; the header, version panel and action area below are stacked
        // with fixed spacers between them.
        Column(
            modifier = Modifier.padding(16.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 44dp circular badge whose fill and icon tint come from badgeColor and iconTint;
                // the Box centres the 22dp icon inside the circle.
                Surface(
                    modifier = Modifier.size(44.dp),
                    shape = CircleShape,
                    color = badgeColor
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        // The content description stays the same for every status; only the icon
                        // image and tint change, while the status wording is carried by the
                        // subtitle text.
                        Icon(
                            imageVector = headerIcon,
                            contentDescription = if (isNl) "App-update" else "App Update",
                            modifier = Modifier.size(22.dp),
                            tint = iconTint
                        )
                    }
                }
                Spacer(modifier = Modifier.width(12.dp))
                // weight(1f) gives the text column the width left after the badge and the 12dp
                // spacer, so a long title wraps inside the row instead of pushing past the card
                // edge.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = if (isNl) "App-updates" else "App Updates",
                        color = colors.textPrimary,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium
                    )
                    Spacer(modifier = Modifier.height(2.dp))
                    // Tagged so tests can read the current step. Its color follows the status:
                    // accentStrong for UpdateAvailable and ReadyToInstall, errorText for Error,
                    // and accentText for every other status.
                    Text(
                        text = statusTitle,
                        modifier = Modifier.testTag("update_status_text"),
                        color = if (status is AppUpdateStatus.UpdateAvailable || status is AppUpdateStatus.ReadyToInstall) {
                            colors.accentStrong
                        } else if (status is AppUpdateStatus.Error) {
                            colors.errorText
                        } else {
                            colors.accentText
                        },
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }

            Spacer(modifier = Modifier.height(14.dp))

            // Nested panel with the installed version on the left and the latest known version on
            // the right. Both columns use weight 1f, so each half gets the same width whatever the
            // label lengths.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = colors.surfaceNested
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    // Left half: a small caption over the installed version label.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = if (isNl) "Geïnstalleerde versie" else "Current version",
                            color = colors.textSecondary,
                            fontSize = 11.sp
                        )
                        Spacer(modifier = Modifier.height(2.dp))
                        // Formatted with the same helper as the latest version so both sides of
                        // the panel use one label format; the tag lets tests read it.
                        Text(
                            text = AppUpdateLogic.formatVersionLabel(state.currentVersionName),
                            modifier = Modifier.testTag("update_current_version"),
                            color = colors.textPrimary,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    // Right half, end-aligned so the latest version sits against the panel's right
                    // edge.
                    Column(
                        modifier = Modifier.weight(1f),
                        horizontalAlignment = Alignment.End
                    ) {
                        Text(
                            text = if (isNl) "Nieuwste versie" else "Latest version",
                            color = colors.textSecondary,
                            fontSize = 11.sp
                        )
                        Spacer(modifier = Modifier.height(2.dp))
                        // Fallback when no latest version is known yet: an ellipsis while Checking
                        // and an em dash in any other status. For example, Idle with
                        // latestVersionName null shows "—", and the same state during Checking
                        // shows "...".
                        val latestLabel = state.latestVersionName?.let {
                            AppUpdateLogic.formatVersionLabel(it)
                        } ?: if (status is AppUpdateStatus.Checking) {
                            "..."
                        } else {
                            "—"
                        }
                        Text(
                            text = latestLabel,
                            modifier = Modifier.testTag("update_latest_version"),
                            color = if (status is AppUpdateStatus.UpdateAvailable || status is AppUpdateStatus.ReadyToInstall) {
                                colors.accentText
                            } else {
                                colors.textBody
                            },
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }

            // Spacing before the status-specific action area.
            Spacer(modifier = Modifier.height(12.dp))

            // Action area with one branch per status, so only one of the buttons and its test tag
            // is composed at a time. Idle and UpToDate both use update_check_button, which cannot
            // clash because the two branches never render together. The `when` is a statement, so
            // a status with no branch here shows nothing in this area.
            when (status) {
                is AppUpdateStatus.Idle -> {
                    // Idle has no result to report yet, so it shows a short prompt and an outlined
                    // button that starts the first check.
                    Text(
                        text = if (isNl) {
                            "Controleer of er een nieuwere versie van Acme Deli beschikbaar is."
                        } else {
                            "Check whether a newer version of Acme Deli is available."
                        },
                        color = colors.textBody,
                        fontSize = 13.sp
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    // The accent border marks the first check as the main action; the card only
                    // moves on once the caller supplies a new status such as Checking.
                    OutlinedButton(
                        onClick = onCheckForUpdates,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp)
                            .testTag("update_check_button"),
                        shape = RoundedCornerShape(12.dp),
                        border = BorderStroke(1.dp, colors.accent)
                    ) {
                        // Decorative icon with a null description, because the Text next to it
                        // already labels the button.
                        Icon(
                            imageVector = Icons.Default.Refresh,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = colors.accentText
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            text = if (isNl) "Controleren op updates" else "Check for Updates",
                            color = colors.textPrimary,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }

                is AppUpdateStatus.Checking -> {
                    // Checking has no button, so a second check cannot be started from this card
                    // while one is running. A small spinner with a 2.5dp stroke sits beside the
                    // waiting message.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.padding(vertical = 4.dp)
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            color = colors.accent,
                            strokeWidth = 2.5.dp
                        )
                        Spacer(modifier = Modifier.width(10.dp))
                        Text(
                            text = if (isNl) {
                                "Even geduld, we controleren op de nieuwste versie..."
                            } else {
                                "Checking for the latest Acme Deli release..."
                            },
                            color = colors.textBody,
                            fontSize = 13.sp
                        )
                    }
                }

                is AppUpdateStatus.UpToDate -> {
                    Text(
                        text = if (isNl) {
                            "Je gebruikt de nieuwste versie"
                        } else {
                            "You are using the latest version"
                        },
                        modifier = Modifier.testTag("update_up_to_date_message"),
                        color = colors.textBody,
                        fontSize = 13.sp
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    // Same action as in Idle, but outlined with the neutral border color rather
                    // than the accent.
                    OutlinedButton(
                        onClick = onCheckForUpdates,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp)
                            .testTag("update_check_button"),
                        shape = RoundedCornerShape(12.dp),
                        border = BorderStroke(1.dp, colors.border)
                    ) {
                        Icon(
                            imageVector = Icons.Default.Refresh,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = colors.accentText
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            text = if (isNl) "Opnieuw controleren" else "Check for Updates",
                            color = colors.textPrimary,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }

                is AppUpdateStatus.UpdateAvailable -> {
                    // fileSizeBytes is optional. When it is null, or when the formatter returns a
                    // blank string, no size is shown.
                    val sizeText = status.release.fileSizeBytes?.let {
                        AppUpdateLogic.formatFileSize(it)
                    }
                    // When a size label exists it is appended in parentheses after a space, so the
                    // sentence ends "...Acme Deli. (label)". Without one the sentence ends at the
                    // period.
                    val suffixSize = if (sizeText.isNullOrBlank()) "" else " ($sizeText)"

                    // Both language variants embed the release version from the status itself, not
                    // latestVersionName from the state.
                    Text(
                        text = if (isNl) {
                            "Versie ${AppUpdateLogic.formatVersionLabel(status.release.versionName)} staat klaar met verbeteringen voor Acme Deli.$suffixSize"
                        } else {
                            "Version ${AppUpdateLogic.formatVersionLabel(status.release.versionName)} is ready with the latest improvements for Acme Deli.$suffixSize"
                        },
                        color = colors.textBody,
                        fontSize = 13.sp
                    )
                    Spacer(modifier = Modifier.height(14.dp))
                    // Filled call-to-action button; together with the Error retry, this is one of
                    // the two places in the card that call onDownloadUpdate.
                    Button(
                        onClick = onDownloadUpdate,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(50.dp)
                            .testTag("update_download_button"),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = colors.ctaPrimary
                        )
                    ) {
                        Icon(
                            imageVector = Icons.Default.CloudDownload,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = colors.onCtaPrimary
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            text = if (isNl) "Update downloaden" else "Download Update",
                            color = colors.onCtaPrimary,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }

                is AppUpdateStatus.Downloading -> {
                    // Turns the fraction into a whole percent by truncation: 0.456 becomes 45% and
                    // 0.999 becomes 99%, so 100% appears only when progress reaches 1.0. A null
                    // progress gives an empty string, which leaves the percent out of the summary
                    // below.
                    val progressPercent = status.progress?.let { "${(it * 100).toInt()}%" } ?: ""
                    // Both byte counts go through the same formatter; the summary below treats a
                    // blank result as unknown and leaves it out.
                    val downloadedSize = AppUpdateLogic.formatFileSize(status.downloadedBytes)
                    val totalSize = AppUpdateLogic.formatFileSize(status.totalBytes)
                    // Examples with formatted sizes A and B and a progress of 0.45: "A / B · 45%"
                    // when all three are known, "A · 45%" when the total is blank, "45%" when the
                    // downloaded size is blank (the total is then ignored), and "" when nothing is
                    // known. The separator is added only after existing text, so the string never
                    // starts with it.
                    val sizeSummary = buildString {
                        if (downloadedSize.isNotBlank() && totalSize.isNotBlank()) {
                            append("$downloadedSize / $totalSize")
                        } else if (downloadedSize.isNotBlank()) {
                            append(downloadedSize)
                        }
                        if (progressPercent.isNotBlank()) {
                            if (isNotEmpty()) append(" · ")
                            append(progressPercent)
                        }
                    }

                    // A non-null progress selects the determinate overload, which fills the bar to
                    // that fraction of its width. Null selects the indeterminate overload, which
                    // animates without a value. Both variants carry the same tag, so tests find
                    // the bar in either mode.
                    if (status.progress != null) {
                        LinearProgressIndicator(
                            progress = { status.progress },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(8.dp)
                                .clip(RoundedCornerShape(4.dp))
                                .testTag("update_progress_indicator"),
                            color = colors.accent,
                            trackColor = colors.surfaceNested
                        )
                    } else {
                        // Indeterminate variant, with the same size, clipping and colors so
                        // switching modes does not change the layout.
                        LinearProgressIndicator(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(8.dp)
                                .clip(RoundedCornerShape(4.dp))
                                .testTag("update_progress_indicator"),
                            color = colors.accent,
                            trackColor = colors.surfaceNested
                        )
                    }

                    // Gap between the bar and the row holding the summary and Cancel.
                    Spacer(modifier = Modifier.height(8.dp))

                    // SpaceBetween places the summary on the left and Cancel on the right edge.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // ifBlank supplies a generic "Downloading..." label when sizeSummary is
                        // empty, so the row never shows an empty text next to Cancel.
                        Text(
                            text = sizeSummary.ifBlank {
                                if (isNl) "Bezig met downloaden..." else "Downloading..."
                            },
                            color = colors.textBody,
                            fontSize = 12.sp
                        )
                        // heightIn(min = 48.dp) keeps the touch target at least 48dp tall even
                        // though the label text is small.
                        TextButton(
                            onClick = onCancelDownload,
                            modifier = Modifier
                                .heightIn(min = 48.dp)
                                .testTag("update_cancel_button")
                        ) {
                            Text(
                                text = if (isNl) "Annuleren" else "Cancel",
                                color = colors.accentText,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                    }
                }

                is AppUpdateStatus.ReadyToInstall -> {
                    // Two variants. While the unknown-apps permission is still missing, the text
                    // asks for it and leaves out the version. Otherwise it names the release
                    // version and invites the user to open the installer.
                    Text(
                        text = if (status.needsUnknownAppsPermission) {
                            if (isNl) {
                                "De update is gedownload. Geef Android eenmalig toestemming om app-updates vanuit Acme Deli te installeren."
                            } else {
                                "The update has been downloaded. Please allow Android to install updates from Acme Deli to continue."
                            }
                        } else {
                            if (isNl) {
                                "Versie ${AppUpdateLogic.formatVersionLabel(status.release.versionName)} is gedownload en geverifieerd. Tik hieronder om de installatie te openen."
                            } else {
                                "Version ${AppUpdateLogic.formatVersionLabel(status.release.versionName)} has been downloaded and verified. Tap below to open the installer."
                            }
                        },
                        color = colors.textBody,
                        fontSize = 13.sp
                    )
                    Spacer(modifier = Modifier.height(14.dp))
                    // Both variants call the same onInstallUpdate. Whether that asks for the
                    // permission or opens the installer is decided by the caller; only the icon
                    // and label differ here.
                    Button(
                        onClick = onInstallUpdate,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(50.dp)
                            .testTag("update_install_button"),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = colors.ctaPrimary
                        )
                    ) {
                        // Shield icon when the permission is missing, install icon otherwise,
                        // matching the header icon chosen at the top.
                        Icon(
                            imageVector = if (status.needsUnknownAppsPermission) {
                                Icons.Default.Security
                            } else {
                                Icons.Default.InstallMobile
                            },
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = colors.onCtaPrimary
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        // The label makes the permission step visible on the button itself, so the
                        // user knows the tap leads there first.
                        Text(
                            text = if (status.needsUnknownAppsPermission) {
                                if (isNl) "Toestemming geven & installeren" else "Allow & Install Update"
                            } else {
                                if (isNl) "Update installeren" else "Install Update"
                            },
                            color = colors.onCtaPrimary,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }

                is AppUpdateStatus.Error -> {
                    // friendlyErrorText gives the longer explanation, while the subtitle in the
                    // header gives a short title for the same reason.
                    Text(
                        text = friendlyErrorText(status.reason, isNl),
                        modifier = Modifier.testTag("update_error_message"),
                        color = colors.textBody,
                        fontSize = 13.sp
                    )
                    // Gap before the retry button.
                    Spacer(modifier = Modifier.height(12.dp))

                    // Retry the download when a release is known and the failure was not in the check itself
                    val canRetryDownload = status.lastKnownRelease != null &&
                        status.reason != UpdateErrorReason.CHECK_FAILED &&
                        status.reason != UpdateErrorReason.INVALID_METADATA

                    // The button keeps its neutral surface color in every case; only the callback
                    // changes. DOWNLOAD_FAILED with a lastKnownRelease calls onDownloadUpdate,
                    // while CHECK_FAILED, INVALID_METADATA or a null release calls
                    // onCheckForUpdates. INSTALL_FAILED with a known release also calls
                    // onDownloadUpdate, not onInstallUpdate.
                    Button(
                        onClick = {
                            if (canRetryDownload) {
                                onDownloadUpdate()
                            } else {
                                onCheckForUpdates()
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp)
                            .testTag("update_retry_button"),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = colors.surfaceSecondary
                        )
                    ) {
                        Icon(
                            imageVector = Icons.Default.Refresh,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = colors.accentText
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        // One label for both retry paths, so the text does not say whether a
                        // download or a check will run.
                        Text(
                            text = if (isNl) "Opnieuw proberen" else "Retry",
                            color = colors.textPrimary,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
            }
        }
    }
}

/**
 * Compact home-screen prompt that animates in only for UpdateAvailable, Downloading and
 * ReadyToInstall and animates out for every other status. It offers download, cancel and install
 * through the given callbacks. It has no check or retry action, and an Error status hides it.
 */
@Composable
fun HomeUpdateBanner(
    language: AppLanguage,
    state: AppUpdateUiState,
    onDownloadUpdate: () -> Unit,
    onInstallUpdate: () -> Unit,
    onCancelDownload: () -> Unit,
    modifier: Modifier = Modifier
) {
    val isNl = language == AppLanguage.NL
    val colors = GacTheme.colors
    val status = state.status

    // Visibility depends only on the status type; when it flips, AnimatedVisibility fades and
    // expands the banner in, or fades and shrinks it out.
    val visible = status is AppUpdateStatus.UpdateAvailable ||
        status is AppUpdateStatus.Downloading ||
        status is AppUpdateStatus.ReadyToInstall

    // During the exit animation AnimatedVisibility keeps composing the content with the current
    // status, which may be none of the three visible ones. The else branches in the icon, text and
    // action blocks keep that frame valid, and no action is shown in it.
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = fadeIn() + expandVertically(),
        exit = fadeOut() + shrinkVertically()
    ) {
        // The outline is always in the accent color, unlike the card, whose border follows the
        // status. The padding comes before the border, so the outline is inset 16dp from the
        // screen edges.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .border(1.dp, colors.accent, RoundedCornerShape(16.dp))
                .testTag("home_update_banner"),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = colors.surface)
        ) {
            // 14dp inner padding, slightly tighter than the card's 16dp.
            Column(modifier = Modifier.padding(14.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Surface(
                        modifier = Modifier.size(38.dp),
                        shape = CircleShape,
                        color = colors.ctaPrimary
                    ) {
                        Box(contentAlignment = Alignment.Center) {
                            // ReadyToInstall always shows the install icon here, even when the
                            // permission is missing; only the button below switches to the shield.
                            Icon(
                                imageVector = when (status) {
                                    is AppUpdateStatus.Downloading -> Icons.Default.CloudDownload
                                    is AppUpdateStatus.ReadyToInstall -> Icons.Default.InstallMobile
                                    else -> Icons.Default.SystemUpdate
                                },
                                contentDescription = if (isNl) "App-update beschikbaar" else "App update available",
                                modifier = Modifier.size(20.dp),
                                tint = colors.onCtaPrimary
                            )
                        }
                    }
                    Spacer(modifier = Modifier.width(12.dp))
                    // weight(1f) lets the two text lines take the width left after the 38dp badge
                    // and the spacer.
                    Column(modifier = Modifier.weight(1f)) {
                        // Reads latestVersionName from the state, not the release inside the
                        // status. A null name becomes an empty string, so the version slot in the
                        // title is left blank.
                        val version = state.latestVersionName
                            ?.let { AppUpdateLogic.formatVersionLabel(it) }
                            .orEmpty()
                        // Title names the step and embeds the version string built above.
                        Text(
                            text = when (status) {
                                is AppUpdateStatus.Downloading -> {
                                    if (isNl) "Update $version downloaden..." else "Downloading update $version..."
                                }
                                is AppUpdateStatus.ReadyToInstall -> {
                                    if (isNl) "Update $version klaar" else "Update $version ready"
                                }
                                else -> {
                                    if (isNl) "Nieuwe update beschikbaar ($version)" else "New update available ($version)"
                                }
                            },
                            color = colors.textPrimary,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            text = when (status) {
                                is AppUpdateStatus.Downloading -> {
                                    // Same truncating conversion as the card: 0.73 gives "73%". A
                                    // null progress yields an empty string and the ifBlank
                                    // fallback text.
                                    val percent = status.progress?.let { "${(it * 100).toInt()}%" }.orEmpty()
                                    percent.ifBlank {
                                        if (isNl) "Bezig met downloaden..." else "Downloading..."
                                    }
                                }
                                is AppUpdateStatus.ReadyToInstall -> {
                                    // Same permission flag as the install button below, so the
                                    // subtitle and the button label agree.
                                    if (status.needsUnknownAppsPermission) {
                                        if (isNl) "Geef toestemming om te installeren" else "Allow installing updates to continue"
                                    } else {
                                        if (isNl) "Tik om de update te installeren" else "Tap to install the update"
                                    }
                                }
                                else -> {
                                    // UpdateAvailable, and any frame drawn during the exit
                                    // animation, shows the installed version so it can be compared
                                    // with the version in the title.
                                    if (isNl) {
                                        "Je huidige versie is ${AppUpdateLogic.formatVersionLabel(state.currentVersionName)}"
                                    } else {
                                        "Installed: ${AppUpdateLogic.formatVersionLabel(state.currentVersionName)}"
                                    }
                                }
                            },
                            color = colors.textBody,
                            fontSize = 12.sp
                        )
                    }
                }

                Spacer(modifier = Modifier.height(10.dp))

                // One action per visible status. The else renders nothing, so a frame drawn while
                // hiding adds no button.
                when (status) {
                    is AppUpdateStatus.UpdateAvailable -> {
                        // Same onDownloadUpdate as the card, in a 48dp button with smaller 10dp
                        // corners.
                        Button(
                            onClick = onDownloadUpdate,
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(48.dp)
                                .testTag("home_update_download_button"),
                            shape = RoundedCornerShape(10.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = colors.ctaPrimary
                            )
                        ) {
                            Icon(
                                imageVector = Icons.Default.CloudDownload,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                tint = colors.onCtaPrimary
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            Text(
                                text = if (isNl) "Update downloaden" else "Download Update",
                                color = colors.onCtaPrimary,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }

                    is AppUpdateStatus.Downloading -> {
                        // Built once and shared by both indicator variants; at 6dp it is thinner
                        // than the card's 8dp bar.
                        val progressModifier = Modifier
                            .fillMaxWidth()
                            .height(6.dp)
                            .clip(RoundedCornerShape(3.dp))

                        // A non-null progress selects the determinate bar and null the
                        // indeterminate one, as in the card.
                        if (status.progress != null) {
                            LinearProgressIndicator(
                                progress = { status.progress },
                                modifier = progressModifier,
                                color = colors.accent,
                                trackColor = colors.surfaceNested
                            )
                        } else {
                            LinearProgressIndicator(
                                modifier = progressModifier,
                                color = colors.accent,
                                trackColor = colors.surfaceNested
                            )
                        }

                        // Places Cancel at the trailing edge under the bar; unlike the card, the
                        // banner shows no size summary.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.End
                        ) {
                            // At least 48dp tall so the small 12sp label still has a full-size
                            // touch target.
                            TextButton(
                                onClick = onCancelDownload,
                                modifier = Modifier.heightIn(min = 48.dp)
                            ) {
                                Text(
                                    text = if (isNl) "Annuleren" else "Cancel",
                                    color = colors.accentText,
                                    fontSize = 12.sp
                                )
                            }
                        }
                    }

                    is AppUpdateStatus.ReadyToInstall -> {
                        // Calls the same onInstallUpdate as the card; the tag differs so tests can
                        // tell the banner's button from the card's.
                        Button(
                            onClick = onInstallUpdate,
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(48.dp)
                                .testTag("home_update_install_button"),
                            shape = RoundedCornerShape(10.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = colors.ctaPrimary
                            )
                        ) {
                            // The shield appears only on the button, not on the banner badge
                            // above.
                            Icon(
                                imageVector = if (status.needsUnknownAppsPermission) {
                                    Icons.Default.Security
                                } else {
                                    Icons.Default.InstallMobile
                                },
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                tint = colors.onCtaPrimary
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            Text(
                                text = if (status.needsUnknownAppsPermission) {
                                    if (isNl) "Toestemming geven & installeren" else "Allow & Install Update"
                                } else {
                                    if (isNl) "Update installeren" else "Install Update"
                                },
                                color = colors.onCtaPrimary,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }

                    else -> Unit
                }
            }
        }
    }
}

/**
 * Maps each UpdateErrorReason to a full sentence in Dutch or English for the card's Error branch.
 * The `when` is used as an expression without an else, so it must list every value of
 * UpdateErrorReason; adding one stops compilation here until a message is written. The title
 * mapping in AppUpdateCard, by contrast, falls back to the check-failed title.
 */
private fun friendlyErrorText(
    reason: UpdateErrorReason,
    isNl: Boolean
): String {
    return when (reason) {
        // Points at the connection, which fits the retry button calling onDownloadUpdate again
        // when a release is known.
        UpdateErrorReason.DOWNLOAD_FAILED -> {
            if (isNl) {
                "Het downloaden is onderbroken. Controleer je verbinding en probeer het opnieuw."
            } else {
                "The download was interrupted. Please check your connection and try again."
            }
        }
        // Asks for a fresh download; the retry button for this reason calls onDownloadUpdate when
        // lastKnownRelease is set.
        UpdateErrorReason.INTEGRITY_CHECK_FAILED -> {
            if (isNl) {
                "Het gedownloade bestand kon niet worden geverifieerd. Probeer de update opnieuw te downloaden."
            } else {
                "The downloaded update file could not be verified. Please try downloading it again."
            }
        }
        // Shares the "Download failed" title in the card, but asks the user to try later instead
        // of pointing at the connection.
        UpdateErrorReason.INVALID_DOWNLOAD_URL -> {
            if (isNl) {
                "Deze update kan momenteel niet veilig worden gedownload. Probeer het later opnieuw."
            } else {
                "This update could not be verified for download. Please try again later."
            }
        }
        // The only reason whose text refers to the installer. The retry for it still downloads
        // again or checks again, depending on whether lastKnownRelease is set.
        UpdateErrorReason.INSTALL_FAILED -> {
            if (isNl) {
                "Het installatiescherm kon niet worden geopend. Probeer het opnieuw."
            } else {
                "The Android installer could not be opened. Please try again."
            }
        }
        // One of the two reasons for which the retry button always runs a new check instead of a
        // download.
        UpdateErrorReason.CHECK_FAILED -> {
            if (isNl) {
                "We konden niet controleren op updates. Controleer je internetverbinding en probeer het opnieuw."
            } else {
                "We couldn't check for updates right now. Please check your internet connection and try again."
            }
        }
        // The other reason that always sends the retry button to onCheckForUpdates; its text asks
        // for a later attempt rather than pointing at the connection.
        UpdateErrorReason.INVALID_METADATA -> {
            if (isNl) {
                "De update-informatie is tijdelijk niet beschikbaar. Probeer het later opnieuw."
            } else {
                "Update information is temporarily unavailable. Please try again later."
            }
        }
    }
}
