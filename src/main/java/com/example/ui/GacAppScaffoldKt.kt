package com.example.ui

import android.content.Context
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.example.diagnostics.AuthPushDiagnostics
import com.example.model.AppLanguage
import com.example.model.AppThemeMode
import com.example.model.CartItem
import com.example.model.CustomerOrder
import com.example.model.CustomerPromotion
import com.example.model.CustomerUserProfile
import com.example.model.StoreCheckoutConfig
import com.example.notifications.GacNotificationManager
import com.example.notifications.IncomingPushNotification
import com.example.ui.theme.GacExtendedColors
import com.example.ui.viewmodel.CustomerAccountViewModel
import com.example.ui.viewmodel.CustomerUiState
import com.example.update.AppUpdateUiState
import com.example.update.AppUpdateViewModel

internal fun acceptThemeMode(it: AppThemeMode) {}

/**
 * Each helper reads .value. When it is called during composition, the caller is subscribed to that
 * state and recomposes when it changes.
 */
private fun currentScreen(currentScreenState: MutableState<GacNavScreen>): GacNavScreen =
    currentScreenState.value

private fun setCurrentScreen(currentScreenState: MutableState<GacNavScreen>, value: GacNavScreen) {
    currentScreenState.value = value
}

private fun showCartSheet(showCartSheetState: MutableState<Boolean>): Boolean =
    showCartSheetState.value

private fun setShowCartSheet(showCartSheetState: MutableState<Boolean>, value: Boolean) {
    showCartSheetState.value = value
}

private fun pendingPushRoute(pendingPushRouteState: State<String?>): String? =
    pendingPushRouteState.value

private fun foregroundAlert(foregroundAlertState: State<IncomingPushNotification?>): IncomingPushNotification? =
    foregroundAlertState.value

private fun uiState(uiStateState: State<CustomerUiState>): CustomerUiState =
    uiStateState.value

private fun profile(profileState: State<CustomerUserProfile>): CustomerUserProfile =
    profileState.value

private fun activeOrders(activeOrdersState: State<List<CustomerOrder>>): List<CustomerOrder> =
    activeOrdersState.value

private fun promotions(promotionsState: State<List<CustomerPromotion>>): List<CustomerPromotion> =
    promotionsState.value

private fun storeConfig(storeConfigState: State<StoreCheckoutConfig>): StoreCheckoutConfig =
    storeConfigState.value

private fun updateState(updateStateState: State<AppUpdateUiState>): AppUpdateUiState =
    updateStateState.value

internal fun onNotificationPermissionResult(context: Context, granted: Boolean) {
    if (granted) {
        // A token is fetched only after the user grants the permission.
        GacNotificationManager.fetchAndRegisterFcmToken(context)
    } else {
        AuthPushDiagnostics.recordPushError(
            context,
            "Android POST_NOTIFICATIONS permission was denied by user"
        )
    }
    // The snapshot is refreshed after both outcomes, so diagnostics show either the registration
    // attempt or the recorded denial.
    AuthPushDiagnostics.refreshSnapshot(context)
}

internal fun onUnknownAppsSettingsReturned(updateViewModel: AppUpdateViewModel, it: ActivityResult) {
    // The result code is ignored because the view model rechecks the install permission itself
    // when the user comes back.
    updateViewModel.onReturnedFromUnknownAppsSettings()
}

internal fun observeAccountLifecycle(
    lifecycleOwner: LifecycleOwner,
    accountViewModel: CustomerAccountViewModel,
    scope: DisposableEffectScope
): DisposableEffectResult {
    // Refresh the menu catalog each time the owner resumes.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) {
            accountViewModel.refreshMenuCatalog(false)
        }
    }
    // Adding an observer replays events up to the owner's current state, so an owner that is
    // already resumed gets ON_RESUME at once and refreshes here too.
    lifecycleOwner.lifecycle.addObserver(observer)
    // Removing the observer when the effect leaves composition stops further catalog refreshes and
    // keeps the lifecycle from holding the view model. Without it, each re-run of the effect would
    // add another observer.
    return scope.onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
}

private fun currentLanguage(currentLanguageState: State<AppLanguage>): AppLanguage =
    currentLanguageState.value

private fun cartItems(cartItemsState: State<List<CartItem>>): List<CartItem> =
    cartItemsState.value

internal fun goHome(currentScreenState: MutableState<GacNavScreen>) {
    // Any screen can return to HOME this way, and the top bar title and actions follow the new
    // value.
    setCurrentScreen(currentScreenState, GacNavScreen.HOME)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun scaffoldContentColumn(
    colors: GacExtendedColors,
    currentScreenState: MutableState<GacNavScreen>,
    isNl: Boolean,
    promotionsState: State<List<CustomerPromotion>>,
    showCartSheetState: MutableState<Boolean>,
    itemCount: Int
) {
    Column {
        TopAppBar(
            title = { ScaffoldTopBarTitle(currentScreenState, colors, isNl) },
            actions = {
                ScaffoldTopBarActions(colors, isNl, currentScreenState, promotionsState, showCartSheetState, itemCount)
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = if (colors.isDark) colors.background else colors.surface
            )
        )
        // In the light theme a thin border line separates the top bar from the content.
        if (!colors.isDark) {
            HorizontalDivider(color = colors.border, thickness = 1.dp)
        }
    }
}
