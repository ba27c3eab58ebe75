package com.example.ui

import android.Manifest
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.data.OrderRepository
import com.example.model.AppLanguage
import com.example.model.AppThemeMode
import com.example.notifications.GacNotificationManager
import com.example.ui.components.CartBottomSheet
import com.example.ui.screens.CustomerAuthModal
import com.example.ui.theme.GacTheme
import com.example.ui.viewmodel.CustomerAccountViewModel
import com.example.update.AppUpdateViewModel

@Composable
fun GacAppScaffold(
    themeMode: AppThemeMode = AppThemeMode.DEFAULT,
    onSelectThemeMode: (AppThemeMode) -> Unit = {},
    accountViewModel: CustomerAccountViewModel = viewModel(),
    updateViewModel: AppUpdateViewModel = viewModel()
) {
    val colors = GacTheme.colors
    var currentScreen by remember { mutableStateOf(GacNavScreen.HOME) }
    var showCartSheet by remember { mutableStateOf(false) }
    val pendingPushRoute by GacNotificationManager.pendingRoute.collectAsState()
    val inAppAlert by GacNotificationManager.foregroundAlert.collectAsState()

    val uiState by accountViewModel.uiState.collectAsState()
    val profile by accountViewModel.profile.collectAsState()
    val activeOrders by accountViewModel.activeOrders.collectAsState()
    val promotions by accountViewModel.promotions.collectAsState()
    val storeConfig by accountViewModel.storeConfig.collectAsState()
    val updateState by updateViewModel.uiState.collectAsState()
    val context = LocalContext.current
    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        onNotificationPermissionResult(context, granted)
    }
    val unknownAppsPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        onUnknownAppsResult(updateViewModel, result)
    }

    // This runs once when the scaffold enters composition. It registers the FCM token, may ask for
    // notification permission, and then runs an automatic update check.
    LaunchedEffect(Unit) {
        GacNotificationManager.fetchAndRegisterFcmToken(context)
        val hasPermission = GacNotificationManager.hasNotificationPermission(context)
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older
        // versions never launch the request.
        if (!hasPermission && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        updateViewModel.checkForUpdates(manual = false)
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // The effect is keyed on the lifecycle owner, so a new owner disposes the old observer and
    // registers again.
    DisposableEffect(lifecycleOwner) {
        observeLifecycle(lifecycleOwner, accountViewModel, this)
    }

    // This restarts on every screen change, so each return to HOME repeats the automatic update
    // check and each visit to MENU refreshes the catalog.
    LaunchedEffect(currentScreen) {
        if (currentScreen == GacNavScreen.HOME) {
            updateViewModel.checkForUpdates(manual = false)
        } else if (currentScreen == GacNavScreen.MENU) {
            accountViewModel.refreshMenuCatalog(savedSelectedCategory = false)
        }
    }

    LaunchedEffect(updateViewModel) {
        updateViewModel.events.collect(AppUpdateEventCollector(context, updateViewModel, this, unknownAppsPermissionLauncher))
    }

    // A null or blank route leaves the screen alone and is not consumed. Otherwise the screen is
    // switched first and the route is consumed afterwards.
    LaunchedEffect(pendingPushRoute) {
        val route = pendingPushRoute
        if (route.isNullOrBlank()) return@LaunchedEffect
        currentScreen = resolveScreenForPushRoute(route)
        GacNotificationManager.consumeNavigationRoute()
    }

    // The effect restarts whenever the nonce changes, so every new reopen request shows the sheet
    // again. The starting value of 0 never opens it.
    LaunchedEffect(uiState.reopenCartEventNonce) {
        if (uiState.reopenCartEventNonce > 0) {
            showCartSheet = true
        }
    }

    val language by OrderRepository.language.collectAsState()
    val cartItems by OrderRepository.cartItems.collectAsState()
    // The count is recomputed only when cartItems changes. It is read from the repository, not
    // derived from the collected list.
    val itemCount = remember(cartItems) { OrderRepository.itemCount }
    val isNl = language == AppLanguage.NL
    // On HOME the handler is disabled, so system back goes to the default handling instead of
    // being absorbed by the app.
    val canHandleSystemBackInsideApp = currentScreen != GacNavScreen.HOME

    BackHandler(enabled = canHandleSystemBackInsideApp) {
        closeScreenOnBack(currentScreen) { updatedScreen ->
            currentScreen = updatedScreen
        }
    }

    Scaffold(
        containerColor = colors.background,
        topBar = {
            renderTopBar(
                colors = colors,
                currentScreen = currentScreen,
                isNl = isNl,
                promotions = promotions,
                itemCount = itemCount,
                notificationDotColor = colors.orangeDot,
                onBrandClick = { currentScreen = GacNavScreen.HOME },
                onPromotionsClick = { currentScreen = GacNavScreen.NOTIFICATIONS },
                onLanguageSelected = { selectedLanguage ->
                    if (selectedLanguage != OrderRepository.language.value) {
                        // This runs only when the selection differs from the current language, so
                        // picking the active language again does nothing.
                        OrderRepository.toggleLanguage()
                    }
                },
                onCartClick = { showCartSheet = true }
            )
        },
        bottomBar = {
            renderBottomBar(
                colors = colors,
                isNl = isNl,
                currentScreen = currentScreen,
                onMenuClick = {
                    currentScreen = GacNavScreen.MENU
                },
                onHomeClick = { currentScreen = GacNavScreen.HOME },
                onAboutClick = { currentScreen = GacNavScreen.ABOUT }
            )
        }
    ) { paddingValues ->
        renderContent(
            updateViewModel = updateViewModel,
            accountViewModel = accountViewModel,
            themeMode = themeMode,
            onSelectThemeMode = onSelectThemeMode,
            currentScreen = currentScreen,
            language = language,
            profile = profile,
            activeOrders = activeOrders,
            storeConfig = storeConfig,
            updateState = updateState,
            inAppAlert = inAppAlert,
            colors = colors,
            paddingValues = paddingValues,
            onDismissInAppAlert = { GacNotificationManager.clearForegroundAlert() },
            onOpenFromInAppAlert = {
                val alert = inAppAlert
                if (alert != null) {
                    // The alert was captured before the tap is consumed, so its route is still
                    // available for navigation afterwards.
                    GacNotificationManager.consumeForegroundAlertTap()
                    currentScreen = resolveScreenForPushRoute(alert.route)
                }
            },
            onNavigate = { selected -> currentScreen = selected }
        )
    }

    // Checkout only changes the screen. The sheet closes only through onDismiss.
    if (showCartSheet) {
        CartBottomSheet(
            language = language,
            accountViewModel = accountViewModel,
            onDismiss = { showCartSheet = false },
            onCheckout = {
                currentScreen = GacNavScreen.CART
            }
        )
    }

    // The modal is always composed here, because this scaffold does not gate its visibility.
    CustomerAuthModal(
        language = language,
        accountViewModel = accountViewModel
    )
}

/**
 * PROFILE returns to HOME before the when is reached. The legal pages go back to ACCOUNT,
 * MENU_DETAIL goes back to MENU, and HOME or any unlisted screen is left unchanged.
 */
private fun closeScreenOnBack(
    currentScreen: GacNavScreen,
    onCurrentScreenChange: (GacNavScreen) -> Unit
) {
    if (currentScreen == GacNavScreen.PROFILE) {
        onCurrentScreenChange(GacNavScreen.HOME)
        return
    }
    when (currentScreen) {
        GacNavScreen.MENU -> onCurrentScreenChange(GacNavScreen.HOME)
        GacNavScreen.MENU_DETAIL -> onCurrentScreenChange(GacNavScreen.MENU)
        GacNavScreen.CART,
        GacNavScreen.ORDERS,
        GacNavScreen.NOTIFICATIONS,
        GacNavScreen.ABOUT,
        GacNavScreen.CONTACT,
        GacNavScreen.ACCOUNT,
        GacNavScreen.SUPPORT -> onCurrentScreenChange(GacNavScreen.HOME)
        GacNavScreen.PRIVACY_POLICY,
        GacNavScreen.TERMS_CONDITIONS -> onCurrentScreenChange(GacNavScreen.ACCOUNT)
        GacNavScreen.HOME -> Unit
        else -> Unit
    }
}

// Maps the route carried by a push notification to the screen it opens.
fun resolveScreenForPushRoute(rawRoute: String): GacNavScreen {
    // The route is trimmed and lowercased before matching, so " Menu " resolves to MENU. Any
    // unknown value, including an empty one, falls back to HOME.
    return when (rawRoute.trim().lowercase()) {
        "news", "promotions", "notifications" -> GacNavScreen.NOTIFICATIONS
        "our_menu", "menu" -> GacNavScreen.MENU
        "orders", "order" -> GacNavScreen.ORDERS
        "account", "profile" -> GacNavScreen.ACCOUNT
        "about", "about_us" -> GacNavScreen.ABOUT
        "contact" -> GacNavScreen.CONTACT
        else -> GacNavScreen.HOME
    }
}
