/*
 * Renders a scrollable diagnostics screen that reads three state flows (the AuthPushDiagnostics
 * snapshot, the account view model's UI state and the current user) and lays them out in three
 * cards: Firebase and worker backend, push notifications, and Facebook login with
 * signing-certificate fingerprints. Actions such as refresh, worker health check, permission
 * request, token registration and test push run in the screen's coroutine scope. They share one
 * busyAction string that disables the action buttons while any of them runs, and one
 * actionFeedback string whose latest value appears in a card at the top. registerForPush and
 * sendTestPush receive the MutableState holders themselves, so they can update the same state from
 * outside the composable. The status rows recompose whenever the diagnostics flow emits a new
 * snapshot.
 */
package com.example.ui.screens

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Facebook
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.graphics.vector.ImageVector
import com.example.diagnostics.AuthPushDiagnostics
import com.example.model.AppLanguage
import com.example.notifications.GacNotificationManager
import com.example.ui.theme.FacebookBrandBlue
import com.example.ui.theme.GacTheme
import com.example.ui.viewmodel.CustomerAccountViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableState

/**
 * The complete Auth, Push, and Signing Diagnostics screen.
 * Does NOT trigger native OS dialogs automatically.
 */
@Composable
fun DiagnosticsScreen(
    language: AppLanguage,
    viewModel: CustomerAccountViewModel,
    onBack: () -> Unit
) {
    val colors = GacTheme.colors
    val context = LocalContext.current
    // Remembered per context so the lookup is not repeated on every recomposition; a null result
    // disables the Facebook test button further down.
    val activity = remember(context) { context.findActivity() }
    val scope = rememberCoroutineScope()
    
    // Each emission of these flows recomposes the screen, which is how rows change after
    // refreshSnapshot or a sign-in without any manual refresh.
    val diag by AuthPushDiagnostics.state.collectAsState()
    val uiState by viewModel.uiState.collectAsState()
    val currentUser by viewModel.currentUser.collectAsState()

    // Only the back button's description and the title switch on this; every other label on the
    // screen is English regardless of language.
    val isNl = language == AppLanguage.NL

    // States for actions
    val busyActionState = remember { mutableStateOf<String?>(null) }
    // Holds "refresh", "health", "register", "test_push" or null, where null means idle. Buttons
    // enable only on null, and each label compares against its own key, so one running action
    // blocks all the others. The holder on the previous line is what the helper functions write
    // to.
    var busyAction by busyActionState
    val actionFeedbackState = remember { mutableStateOf<String?>(null) }
    // Null hides the feedback card. Each action overwrites the previous message, so only the
    // latest result is visible.
    var actionFeedback by actionFeedbackState
    // These two literal values are passed as-is to sendRealTestPushToThisDevice and matched by the
    // FilterChips below. A new channel must use the same string in all three places.
    val selectedTestChannelState = remember { mutableStateOf("order_updates") } // "order_updates" or "promotions"
    var selectedTestChannel by selectedTestChannelState

    // Copies a public value to the clipboard and reports it in the feedback card
    fun copyPublicValue(context: Context, label: String, value: String) {
        // The safe cast plus the ?. call below mean a missing or unexpected clipboard service
        // skips setting the clip instead of throwing.
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        val clip = ClipData.newPlainText(label, value)
        clipboard?.setPrimaryClip(clip)
        // The label doubles as the message prefix, e.g. copying the SHA-1 row shows "SHA-1 copied
        // to clipboard.".
        actionFeedback = "$label copied to clipboard."
    }

    // Permission launcher that reports the result
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        actionFeedback = if (isGranted) {
            "POST_NOTIFICATIONS permission GRANTED."
        } else {
            "POST_NOTIFICATIONS permission DENIED by Android."
        }
        // Register the token once granted, then refresh the snapshot
        if (isGranted) {
            // Token registration is attempted only after a grant, since a denied permission leaves
            // nothing to display pushes with.
            GacNotificationManager.fetchAndRegisterFcmToken(context)
        }
        // Runs on both grant and denial so the Android Permission row reflects the dialog's
        // outcome right away.
        AuthPushDiagnostics.refreshSnapshot(context)
    }

    // Refresh indicators every time the signed-in uid changes
    LaunchedEffect(currentUser?.uid) {
        // Keyed on the uid, so it reruns on sign-in, on sign-out (uid becomes null) and on an
        // account switch, as well as on first composition.
        AuthPushDiagnostics.refreshSnapshot(context)
    }

    // Run once on entry to check Worker Health
    LaunchedEffect(Unit) {
        // Keyed on Unit, so it runs once each time the screen enters composition. Together with
        // the uid effect above, refreshSnapshot runs twice on first entry.
        AuthPushDiagnostics.refreshSnapshot(context)
        GacNotificationManager.checkWorkerHealth(context)
    }

    // verticalScroll comes before padding, so the padding scrolls with the content. The two
    // paddings add up: 16dp on the sides and top, and 16 + 32 = 48dp at the bottom.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.background)
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
            .padding(bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // Header Row
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(
                onClick = onBack,
                modifier = Modifier
                    .size(48.dp)
                    .testTag("diagnostics_back_button")
            ) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = if (isNl) "Terug" else "Back",
                    tint = colors.textPrimary
                )
            }
            
            // weight(1f) gives the title column all width left between the two 48dp icon buttons.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = if (isNl) "AUTH & PUSH DIAGNOSE" else "AUTH & PUSH DIAGNOSTICS",
                    color = colors.accentText,
                    fontWeight = FontWeight.ExtraBold,
                    style = MaterialTheme.typography.titleLarge
                )
                // The label text is fixed in code; only the package name is read at runtime.
                Text(
                    text = "v1.0.30 (1030) · ${context.packageName}",
                    color = colors.textSecondary,
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace
                )
            }

            // Refresh Diagnostics Snapshot button
            IconButton(
                onClick = {
                    scope.launch {
                        // busyAction is set inside the coroutine, then cleared after a 250 ms
                        // delay. The delay keeps the buttons disabled briefly even when
                        // refreshSnapshot returns at once.
                        busyAction = "refresh"
                        AuthPushDiagnostics.refreshSnapshot(context)
                        delay(250)
                        busyAction = null
                        actionFeedback = "Refreshed diagnostics states."
                    }
                },
                enabled = busyAction == null,
                modifier = Modifier
                    .size(48.dp)
                    .testTag("diagnostics_refresh_button")
            ) {
                Icon(
                    imageVector = Icons.Filled.Refresh,
                    contentDescription = "Refresh diagnostics",
                    tint = colors.accentText
                )
            }
        }

        // Dynamic Auth UI Error or Success display
        actionFeedback?.let { feedback ->
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = colors.statusActiveContainer)
            ) {
                Text(
                    text = feedback,
                    color = colors.textPrimary,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(12.dp)
                )
            }
        }

        // The view model's auth error has its own card, independent of actionFeedback, so both
        // cards can show at once.
        uiState.authError?.let { err ->
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = colors.errorContainer)
            ) {
                Text(
                    text = "Auth UI Error: $err",
                    color = colors.onErrorContainer,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(12.dp)
                )
            }
        }

        // Section 1: Firebase Initialization & Worker Status
        DiagnosticCard(
            title = "1. Firebase & Push Backend",
            icon = Icons.Filled.BugReport
        ) {
            // On success the row shows the project id from the snapshot; on failure it shows fixed
            // text and is not read from diag.
            StatusBadgeRow(
                label = "Firebase Initialized",
                value = if (diag.firebaseInitialized) "PASS (${diag.firebaseProjectId})" else "FAIL (google-services.json missing)",
                isPositive = diag.firebaseInitialized
            )
            DiagnosticKeyValue("Firebase Auth State", diag.firebaseAuthState)
            DiagnosticKeyValue("Push Worker URL", diag.workerBaseUrl, monospace = true)
            DiagnosticKeyValue("Worker /health", diag.workerHealthStatus)
            DiagnosticKeyValue("Last Backend Response", diag.lastBackendResponseStatus)

            Spacer(Modifier.height(6.dp))
            OutlinedButton(
                onClick = {
                    scope.launch {
                        // The value returned by checkWorkerHealth is not read here. The feedback
                        // only says the request started, and the actual result appears through the
                        // Worker /health row when the snapshot updates.
                        busyAction = "health"
                        GacNotificationManager.checkWorkerHealth(context)
                        busyAction = null
                        actionFeedback = "Worker Health request initiated."
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .testTag("diagnostics_check_worker_health"),
                enabled = busyAction == null,
                border = BorderStroke(1.dp, colors.accent)
            ) {
                Text(
                    text = if (busyAction == "health") "Checking Worker..." else "Check Worker /health",
                    color = colors.textPrimary,
                    fontSize = 13.sp
                )
            }
        }

        // Section 2: Push Diagnostics
        DiagnosticCard(
            title = "2. Push Notifications (Guest & Signed-In)",
            icon = Icons.Filled.NotificationsActive
        ) {
            StatusBadgeRow(
                label = "FCM Token Generated",
                value = if (diag.fcmTokenGenerated) "YES (${diag.fcmTokenPreview})" else "NO",
                isPositive = diag.fcmTokenGenerated
            )
            // Positive only when the runtime permission is granted and the OS reports
            // notifications enabled. For example, a granted permission with notifications turned
            // off shows "GRANTED (OS Enabled: NO)" beside a warning icon.
            StatusBadgeRow(
                label = "Android Permission",
                value = if (diag.notificationPermissionGranted) "GRANTED (OS Enabled: ${if (diag.osNotificationsEnabled) "YES" else "NO"})" else "DENIED (POST_NOTIFICATIONS)",
                isPositive = diag.notificationPermissionGranted && diag.osNotificationsEnabled
            )
            DiagnosticKeyValue("Order Channel (gac_order_updates_v2)", diag.orderChannelStatus)
            DiagnosticKeyValue("Promo Channel (gac_promotions_v2)", diag.promoChannelStatus)
            // Pass is decided by a "SUCCESS" prefix on the status text; any other prefix renders
            // as a warning. The mode is appended to the status for display only.
            StatusBadgeRow(
                label = "Device Registration",
                value = "${diag.deviceRegistrationStatus} · Mode: ${diag.registrationMode}",
                isPositive = diag.deviceRegistrationStatus.startsWith("SUCCESS")
            )
            DiagnosticKeyValue("Registration Detail", diag.deviceRegistrationDetail)
            DiagnosticKeyValue("Last Push Received", diag.lastPushReceivedAt)
            DiagnosticKeyValue("Last Push Detail", diag.lastPushReceivedDetail)
            DiagnosticKeyValue("Last Notification Displayed", diag.lastNotificationDisplayedAt)
            DiagnosticKeyValue("Last Display Detail", diag.lastNotificationDisplayedDetail)
            // The snapshot uses the literal "None" as its no-error marker; any other text is shown
            // in the error color.
            DiagnosticKeyValue("Last Push Error", diag.lastPushError, highlightError = diag.lastPushError != "None")
            DiagnosticKeyValue("Last Test Push", diag.lastTestPushResult)

            Spacer(Modifier.height(6.dp))

            // Request Permission Button (Only if missing & Android API >= 33)
            if (!diag.notificationPermissionGranted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Button(
                    onClick = {
                        permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .testTag("diagnostics_request_permission"),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = colors.accent)
                ) {
                    Text(
                        text = "Request Notification Permission",
                        color = colors.onCtaPrimary,
                        fontWeight = FontWeight.Bold
                    )
                }
                Spacer(Modifier.height(6.dp))
            }

            // Open Notification Settings
            OutlinedButton(
                onClick = {
                    val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // From API 26 (O) this opens the app's own notification settings page,
                        // addressed by the package extra. Older versions fall back to the app
                        // details page, addressed by a package: URI.
                        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                            putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                        }
                    } else {
                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                            data = Uri.fromParts("package", context.packageName, null)
                        }
                    }
                    try {
                        // Catching Throwable turns a missing settings activity, or any other
                        // launch failure, into a feedback message instead of a crash.
                        context.startActivity(intent)
                    } catch (_: Throwable) {
                        actionFeedback = "Unable to open Android Notification Settings."
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .testTag("diagnostics_open_os_settings"),
                border = BorderStroke(1.dp, colors.border)
            ) {
                Text(
                    text = "Open Android Notification Settings",
                    color = colors.textBody,
                    fontSize = 12.sp
                )
            }

            Spacer(Modifier.height(6.dp))

            // Choose channel for test push
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Both chips read and write the single selectedTestChannel string, so selecting
                // one deselects the other. The same comparison drives the selected state, the
                // colors and the border.
                FilterChip(
                    selected = selectedTestChannel == "order_updates",
                    onClick = { selectedTestChannel = "order_updates" },
                    label = { Text("Order Updates") },
                    modifier = Modifier.weight(1f),
                    colors = FilterChipDefaults.filterChipColors(
                        containerColor = colors.surfaceNested,
                        labelColor = colors.textBody,
                        selectedContainerColor = colors.accent,
                        selectedLabelColor = colors.onCtaPrimary
                    ),
                    border = FilterChipDefaults.filterChipBorder(
                        enabled = true,
                        selected = selectedTestChannel == "order_updates",
                        borderColor = if (selectedTestChannel == "order_updates") colors.accent else colors.border
                    )
                )
                FilterChip(
                    selected = selectedTestChannel == "promotions",
                    onClick = { selectedTestChannel = "promotions" },
                    label = { Text("Promotions") },
                    modifier = Modifier.weight(1f),
                    colors = FilterChipDefaults.filterChipColors(
                        containerColor = colors.surfaceNested,
                        labelColor = colors.textBody,
                        selectedContainerColor = colors.accent,
                        selectedLabelColor = colors.onCtaPrimary
                    ),
                    border = FilterChipDefaults.filterChipBorder(
                        enabled = true,
                        selected = selectedTestChannel == "promotions",
                        borderColor = if (selectedTestChannel == "promotions") colors.accent else colors.border
                    )
                )
            }

            Spacer(Modifier.height(6.dp))

            // Token Registration / Test Push Actions
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                OutlinedButton(
                    onClick = {
                        scope.launch {
                            // Receives the state holders rather than their values, so the helper's
                            // writes to busy and feedback recompose this screen.
                            registerForPush(context, busyActionState, actionFeedbackState)
                        }
                    },
                    modifier = Modifier
                        .weight(1f)
                        .height(48.dp)
                        .testTag("diagnostics_register_token"),
                    enabled = busyAction == null,
                    border = BorderStroke(1.dp, colors.accent)
                ) {
                    Text(
                        text = if (busyAction == "register") "Registering..." else "Register Token",
                        color = colors.textPrimary,
                        fontSize = 12.sp
                    )
                }
                // With weights 1 and 1.25, this button takes 1.25 / 2.25, about 56%, of the row's
                // width after the 8dp gap.
                Button(
                    onClick = {
                        scope.launch {
                            // The channel holder is passed in, and the helper reads its value
                            // once, when the send starts.
                            sendTestPush(context, busyActionState, selectedTestChannelState, actionFeedbackState)
                        }
                    },
                    modifier = Modifier
                        .weight(1.25f)
                        .height(48.dp)
                        .testTag("diagnostics_send_test_push"),
                    enabled = busyAction == null,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = colors.ctaPrimary
                    )
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.Send,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = colors.onCtaPrimary
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        text = if (busyAction == "test_push") "Sending..." else "Send Test Push",
                        color = colors.onCtaPrimary,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }

        // Section 3: Facebook Diagnostics
        DiagnosticCard(
            title = "3. Facebook Login & APK Signing",
            icon = Icons.Filled.Facebook
        ) {
            // Positive only when the status equals "INITIALIZED" exactly; any other text,
            // including other success-like wording, renders as a warning.
            StatusBadgeRow(
                label = "Facebook SDK Status",
                value = diag.facebookSdkStatus,
                isPositive = diag.facebookSdkStatus == "INITIALIZED"
            )
            DiagnosticKeyValue("Bundled Build Config", diag.facebookConfigStatus)
            DiagnosticKeyValue("Manifest Redirect Scheme", diag.facebookRedirectScheme, monospace = true)
            // A fixed literal, not read from the diagnostics snapshot, so it does not change with
            // build or runtime configuration.
            DiagnosticKeyValue("Firebase OAuth Redirect URI", "https://diagnostics-app.example/__/auth/handler", monospace = true)
            DiagnosticKeyValue("Last Facebook Stage", diag.lastFacebookStage)
            // As with the push error, "None" is the no-error marker; anything else is highlighted.
            DiagnosticKeyValue("Last Facebook Error", diag.lastFacebookError, highlightError = diag.lastFacebookError != "None")

            HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp), color = colors.divider)

            Text(
                text = "Live Runtime APK Signing Certificate",
                color = colors.accentText,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )

            // Copy rows for the public signing certificate fingerprints
            DiagnosticCopyRow(
                label = "Facebook Key Hash (Meta Console)",
                value = diag.signingCert.facebookKeyHash,
                onCopy = {
                    copyPublicValue(context, "Facebook Key Hash", diag.signingCert.facebookKeyHash)
                }
            )
            // Each copy callback re-reads diag.signingCert when clicked, so it copies the value
            // currently shown rather than one captured earlier.
            DiagnosticCopyRow(
                label = "SHA-1 (Firebase Console)",
                value = diag.signingCert.sha1,
                onCopy = {
                    copyPublicValue(context, "SHA-1", diag.signingCert.sha1)
                }
            )
            DiagnosticCopyRow(
                label = "SHA-256 (Firebase Console)",
                value = diag.signingCert.sha256,
                onCopy = {
                    copyPublicValue(context, "SHA-256", diag.signingCert.sha256)
                }
            )

            Spacer(Modifier.height(8.dp))

            // The enabled flag already requires a non-null activity. This branch still guards the
            // call and reports a message if the lambda runs without one.
            Button(
                onClick = {
                    if (activity == null) {
                        actionFeedback = "Cannot launch Facebook test: Activity context unavailable."
                    } else {
                        // Sign-in needs an Activity. Its progress and errors come back through
                        // uiState: loading disables this button and changes its label, and
                        // authError fills the error card at the top.
                        viewModel.signInWithFacebook(activity)
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .testTag("diagnostics_test_facebook_login"),
                enabled = !uiState.loading && activity != null,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = FacebookBrandBlue
                )
            ) {
                Icon(
                    imageVector = Icons.Filled.Facebook,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = colors.onCtaPrimary
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    text = if (uiState.loading) "Running Facebook Auth..." else "Test Facebook Login",
                    color = colors.onCtaPrimary,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

// Card and row composables

@Composable
private fun DiagnosticCard(
    title: String,
    icon: ImageVector,
    content: @Composable ColumnScope.() -> Unit
) {
    // Shared frame for all three sections. The border uses the same 16dp rounded shape as the
    // card, so the outline follows the corners.
    val colors = GacTheme.colors
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, colors.border, RoundedCornerShape(16.dp)),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = colors.surface)
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = colors.accentText
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    text = title,
                    color = colors.textPrimary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )
            }
            // Content runs in ColumnScope inside the padded column, so each section's rows get the
            // 8dp spacing and can use column modifiers.
            content()
        }
    }
}

/**
 * The icon, its description ("Pass" or "Warning"), the icon tint and the value color all switch
 * together on isPositive, while the label always uses the secondary text color.
 */
@Composable
private fun StatusBadgeRow(label: String, value: String, isPositive: Boolean) {
    val colors = GacTheme.colors
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = if (isPositive) Icons.Filled.CheckCircle else Icons.Filled.ErrorOutline,
            contentDescription = if (isPositive) "Pass" else "Warning",
            modifier = Modifier.size(18.dp),
            tint = if (isPositive) colors.success else colors.error
        )
        Spacer(Modifier.width(8.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = label,
                color = colors.textSecondary,
                fontSize = 11.sp
            )
            Text(
                text = value,
                color = if (isPositive) colors.successText else colors.errorText,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * Plain label-over-value row with no pass or fail icon. monospace only changes the value's font,
 * and highlightError only changes the value's color.
 */
@Composable
private fun DiagnosticKeyValue(
    label: String,
    value: String,
    monospace: Boolean = false,
    highlightError: Boolean = false
) {
    val colors = GacTheme.colors
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = label,
            color = colors.textSecondary,
            fontSize = 11.sp
        )
        Text(
            text = value,
            color = if (highlightError) colors.errorText else colors.textBody,
            fontSize = 12.sp,
            fontFamily = if (monospace) FontFamily.Monospace else FontFamily.Default
        )
    }
}

/**
 * The row never touches the clipboard; the caller's onCopy does the copying. weight(1f) on the
 * text column lets long fingerprints wrap before reaching the 48dp copy button.
 */
@Composable
private fun DiagnosticCopyRow(label: String, value: String, onCopy: () -> Unit) {
    val colors = GacTheme.colors
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = label,
                color = colors.textSecondary,
                fontSize = 11.sp
            )
            Text(
                text = value,
                color = colors.textBody,
                fontSize = 11.sp,
                fontFamily = FontFamily.Monospace
            )
        }
        IconButton(
            onClick = onCopy,
            modifier = Modifier.size(48.dp)
        ) {
            Icon(
                imageVector = Icons.Filled.ContentCopy,
                contentDescription = "Copy $label",
                modifier = Modifier.size(18.dp),
                tint = colors.accentText
            )
        }
    }
}

/**
 * Sets busy to "health", awaits the worker health call, and shows its returned message with a
 * "Worker /health →" prefix. The feedback is written before busy is cleared, so the message is in
 * place when the buttons re-enable.
 */
private suspend fun checkHealthEndpoint(
    context: Context,
    busyAction: MutableState<String?>,
    actionFeedback: MutableState<String>
) {
    busyAction.value = "health"
    val msg = GacNotificationManager.checkWorkerHealth(context)
    actionFeedback.value = "Worker /health → $msg"
    busyAction.value = null
}

/**
 * Runs the snapshot refresh and then the health check in sequence under the "refresh" key, and
 * shows the health result in the feedback.
 */
private suspend fun refreshWorkerHealth(
    context: Context,
    busyAction: MutableState<String?>,
    actionFeedback: MutableState<String>
) {
    busyAction.value = "refresh"
    AuthPushDiagnostics.refreshSnapshot(context)
    val health = GacNotificationManager.checkWorkerHealth(context)
    actionFeedback.value = "Refreshed · Worker: $health"
    busyAction.value = null
}

/**
 * Busy is "register" for the whole call, which switches the Register button's label to
 * "Registering..." and disables the other actions.
 */
private suspend fun registerForPush(
    context: Context,
    busyAction: MutableState<String?>,
    actionFeedback: MutableState<String?>
) {
    busyAction.value = "register"
    // The call returns a two-part result. Only the second part, a message, is used, and it is
    // shown as-is in the feedback card.
    val (_, message) = GacNotificationManager.ensureTokenAndRegisterNow(context)
    actionFeedback.value = message
    busyAction.value = null
}

private suspend fun sendTestPush(
    context: Context,
    busyAction: MutableState<String?>,
    selectedTestChannel: MutableState<String>,
    actionFeedback: MutableState<String?>
) {
    busyAction.value = "test_push"
    // The channel is read once before the network call, so switching chips while a send is in
    // flight does not change what this request uses.
    val channel = selectedTestChannel.value
    val result = GacNotificationManager.sendRealTestPushToThisDevice(context, channel)
    val feedback = if (result.ok) {
        "Real FCM accepted (${result.fcmMessageName}). Watch notification tray/banner."
    } else {
        "Test push failed [${result.stage} / HTTP ${result.httpStatus}]: ${result.fcmErrorCode ?: ""} ${result.error ?: ""}".trim()
    }
    // Feedback is set before busy is cleared, so the result text appears as the buttons become
    // enabled again.
    actionFeedback.value = feedback
    busyAction.value = null
}
