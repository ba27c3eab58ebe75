package com.example.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.model.AppLanguage
import com.example.model.AppThemeMode
import com.example.model.CustomerOrder
import com.example.model.CustomerUserProfile
import com.example.model.StoreCheckoutConfig
import com.example.ui.screens.AboutScreen
import com.example.ui.screens.AccountScreen
import com.example.ui.screens.ContactScreen
import com.example.ui.screens.HomeScreen
import com.example.ui.screens.MenuScreen
import com.example.ui.screens.NotificationsScreen
import com.example.ui.screens.OrdersScreen
import com.example.ui.theme.GacExtendedColors
import com.example.ui.viewmodel.CustomerAccountViewModel
import com.example.update.AppUpdateUiState
import com.example.update.AppUpdateViewModel

// Lays out the current screen inside a box and overlays the foreground alert.
@Composable
private fun gacAppScaffoldContent(
    updateViewModel: AppUpdateViewModel,
    accountViewModel: CustomerAccountViewModel,
    themeMode: AppThemeMode,
    onSelectThemeMode: (AppThemeMode) -> Unit,
    currentScreen: MutableState<GacNavScreen>,
    currentLanguage: State<AppLanguage>,
    profile: State<CustomerUserProfile?>,
    activeOrders: State<List<CustomerOrder>>,
    storeConfig: State<StoreCheckoutConfig?>,
    updateState: State<AppUpdateUiState>,
    showCartSheet: MutableState<Boolean>,
    foregroundAlert: State<FcmMessage?>,
    colors: GacExtendedColors,
    innerPadding: PaddingValues,
) {
    // The scaffold's inner padding applies to both the screen and the overlay, so the alert sits
    // inside the content area and not under the scaffold bars.
    Box(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
        // Exactly one screen is composed at a time, chosen by currentScreen. Any new GacNavScreen
        // value needs its own branch here for this `when` to stay exhaustive.
        when (currentScreen.value) {
            // Each callback wrapped in remember(updateViewModel) keeps the same lambda instance
            // across recompositions and is rebuilt only when the view model instance changes.
            GacNavScreen.HOME -> HomeScreen(
                currentLanguage = currentLanguage.value,
                onOpenMenu = { currentScreen.value = GacNavScreen.MENU },
                onOpenOrders = { currentScreen.value = GacNavScreen.ORDERS },
                // Falls back to the display name only when a first name is present but blank
                profileFirstName = profile.value?.firstName?.let { if (it.isBlank()) profile.value?.displayName else it },
                activeOrder = activeOrders.value.firstOrNull(),
                onOpenAccount = { currentScreen.value = GacNavScreen.ACCOUNT },
                storeConfig = storeConfig.value,
                updateState = updateState.value,
                onCheckUpdate = remember(updateViewModel) { { updateViewModel.checkForUpdates() } },
                onInstallUpdate = remember(updateViewModel) { { updateViewModel.installDownloadedUpdate() } },
                onDismissUpdate = remember(updateViewModel) { { updateViewModel.resetIfIdle() } }
            )
            GacNavScreen.MENU -> MenuScreen(
                currentLanguage = currentLanguage.value,
                onOpenCart = { showCartSheet.value = true },
                storeConfig = storeConfig.value,
                onSignInRequest = remember(accountViewModel) { { accountViewModel.openAuthSheet() } }
            )
            GacNavScreen.ORDERS -> OrdersScreen(
                currentLanguage = currentLanguage.value,
                viewModel = accountViewModel,
                onOpenCart = { showCartSheet.value = true },
                onBackToMenu = { currentScreen.value = GacNavScreen.MENU }
            )
            GacNavScreen.ACCOUNT -> AccountScreen(
                currentLanguage = currentLanguage.value,
                viewModel = accountViewModel,
                updateState = updateState.value,
                onCheckUpdate = remember(updateViewModel) { { updateViewModel.checkForUpdates() } },
                onInstallUpdate = remember(updateViewModel) { { updateViewModel.installDownloadedUpdate() } },
                onOpenAbout = remember(updateViewModel) { { updateViewModel.resetIfIdle() } },
                onOpenContact = remember(updateViewModel) { { updateViewModel.resetIfIdle() } },
                selectedThemeMode = themeMode,
                onSelectThemeMode = onSelectThemeMode
            )
            GacNavScreen.ABOUT -> AboutScreen(currentLanguage = currentLanguage.value)
            GacNavScreen.CONTACT -> ContactScreen(currentLanguage = currentLanguage.value)
            // Back always returns to HOME, whichever screen opened notifications.
            GacNavScreen.NOTIFICATIONS -> NotificationsScreen(
                currentLanguage = currentLanguage.value,
                viewModel = accountViewModel,
                onBack = { currentScreen.value = GacNavScreen.HOME }
            )
        }

        // Foreground notification overlay — drawn on top of every screen, floats
        // at the top of the content area.
        AnimatedVisibility(
            visible = foregroundAlert.value != null,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(horizontal = 16.dp, vertical = 12.dp)
        ) {
            // AnimatedVisibility keeps this content composed while it animates out, and by then
            // the alert is already null, so the null check is required rather than a `!!`.
            foregroundAlert.value?.let { alert ->
                Surface(
                    color = colors.PineCard,
                    shape = RoundedCornerShape(14.dp),
                    shadowElevation = 12.dp,
                    border = androidx.compose.foundation.BorderStroke(
                        1.dp,
                        Color.White.copy(alpha = 0.12f)
                    ),
                    onClick = {
                        FcmSessionStore.dismiss()
                        currentScreen.value = GacNavScreen.ORDERS
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 12.dp, end = 4.dp, top = 10.dp, bottom = 10.dp)
                    ) {
                        // contentDescription is null because the bell carries no meaning beyond
                        // the text next to it. The close button keeps its "dismiss" label.
                        Icon(
                            Icons.Filled.Notifications,
                            contentDescription = null,
                            tint = colors.ForestGreen,
                            modifier = Modifier.padding(end = 10.dp).padding(top = 2.dp)
                        )
                        // Weight gives the text whatever width the icon and close button leave, so
                        // long text ellipsizes instead of pushing the close button off the card.
                        Column(modifier = Modifier.weight(1f)) {
                            // A null or blank title is skipped. If the body is also blank, the
                            // card shows only the bell and close icons.
                            alert.title?.takeIf { it.isNotBlank() }?.let {
                                Text(
                                    it,
                                    style = MaterialTheme.typography.labelMedium,
                                    color = colors.PineText,
                                    fontWeight = FontWeight.Bold,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                            // The body is capped at two lines. For example, a long message shows
                            // its first two lines and ends in an ellipsis.
                            alert.body?.takeIf { it.isNotBlank() }?.let {
                                Text(
                                    it,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = colors.PineText.copy(alpha = 0.82f),
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                        }
                        // IconButton consumes its own click, so the card's onClick does not also
                        // fire. Closing the alert never changes the current screen.
                        IconButton(onClick = { FcmSessionStore.dismiss() }) {
                            Icon(
                                Icons.Outlined.Close,
                                contentDescription = "dismiss",
                                tint = colors.PineText.copy(alpha = 0.7f)
                            )
                        }
                    }
                }
            }
        }
    }
}
