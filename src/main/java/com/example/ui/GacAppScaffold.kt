/*
 * Builds the app's top-level Compose shell: a Scaffold with a branded top bar, a five-item bottom
 * bar and a body that switches on one navigation state, plus a cart sheet, an auth modal and a
 * floating push banner. Navigation is a single remembered MutableState<GacNavScreen> that
 * GacAppScaffold creates and passes as an object to the bars, the body and the banner, so any of
 * them can change screens by writing it; the cart-sheet flag is shared the same way. Effects
 * connect the UI to outside sources: push routes and foreground alerts from
 * GacNotificationManager, language and cart from OrderRepository, account flows from
 * CustomerAccountViewModel, and one-off install events from AppUpdateViewModel, which
 * UpdateEventCollector handles. System back moves toward HOME through closeScreenOnBack, and push
 * routes become screens through resolveScreenForPushRoute.
 */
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
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.R
import com.example.ui.theme.GacExtendedColors
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.ui.graphics.Color
import com.example.model.CustomerPromotion
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.filled.RestaurantMenu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.NavigationBar
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.NotificationsActive
import com.example.notifications.IncomingPushNotification
import android.content.Context
import androidx.activity.result.ActivityResult
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.example.diagnostics.AuthPushDiagnostics
import com.example.model.CartItem
import com.example.model.CustomerOrder
import com.example.model.CustomerUserProfile
import com.example.model.StoreCheckoutConfig
import com.example.ui.viewmodel.CustomerUiState
import com.example.update.AppUpdateUiState
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.icons.outlined.Close
import androidx.compose.ui.text.style.TextOverflow
import com.example.ui.screens.AboutScreen
import com.example.ui.screens.AccountScreen
import com.example.ui.screens.CheckoutScreen
import com.example.ui.screens.ContactScreen
import com.example.ui.screens.DiagnosticsScreen
import com.example.ui.screens.HomeScreen
import com.example.ui.screens.MenuScreen
import com.example.ui.screens.NotificationsScreen
import com.example.ui.screens.OrdersScreen
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.ui.graphics.vector.ImageVector
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import com.example.update.ApkInstaller
import com.example.update.AppUpdateEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * Root composable of the app. It owns the navigation and cart-sheet state, starts the token,
 * permission and update work on first composition, and reacts to push routes, screen changes and
 * cart-reopen requests. The theme mode and its setter are only passed through to the account
 * screen.
 */
@Composable
fun GacAppScaffold(
    themeMode: AppThemeMode = AppThemeMode.DEFAULT,
    onSelectThemeMode: (AppThemeMode) -> Unit = {},
    accountViewModel: CustomerAccountViewModel = viewModel(),
    updateViewModel: AppUpdateViewModel = viewModel()
) {
    val colors = GacTheme.colors
    // The screen and sheet flags are held as state objects, which the bars and the content
    // below read and write.
    val currentScreenState = remember { mutableStateOf(GacNavScreen.HOME) }
    var currentScreen by currentScreenState
    val showCartSheetState = remember { mutableStateOf(false) }
    var showCartSheet by showCartSheetState
    // The route is unwrapped with a delegate because the push-route effect below is keyed on the
    // value. The alert, by contrast, stays a State so that only the banner code reads it.
    val pendingPushRoute by GacNotificationManager.pendingRoute.collectAsState()
    val inAppAlert = GacNotificationManager.foregroundAlert.collectAsState()

    val uiState by accountViewModel.uiState.collectAsState()
    // These flows are kept as State objects instead of unwrapped values and are handed down as
    // objects. Their .value is first read inside the child screens, so a new profile or order list
    // recomposes the screen that shows it rather than this whole scaffold.
    val profile = accountViewModel.profile.collectAsState()
    val activeOrders = accountViewModel.activeOrders.collectAsState()
    val promotions = accountViewModel.promotions.collectAsState()
    val storeConfig = accountViewModel.storeConfig.collectAsState()
    val updateState = updateViewModel.uiState.collectAsState()
    val context = LocalContext.current
    // Activity-result launchers have to be registered unconditionally during composition, before
    // any effect can launch them. For that reason both are created here at the top level rather
    // than inside the effects that use them.
    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        onNotificationPermissionResult(context, granted)
    }
    // The settings screen is opened for a result only so the app learns when the user comes back.
    // The callback passes the return on to the update view model.
    val unknownAppsPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        onUnknownAppsSettingsReturned(updateViewModel, result)
    }

    // Runs once, when the scaffold first enters composition. The token is fetched before any
    // permission prompt. On API 33 (TIRAMISU) and above, a missing notification permission
    // triggers the runtime request, and the grant callback fetches the token again. Below API 33
    // no prompt is shown even when the permission check returns false.
    LaunchedEffect(Unit) {
        GacNotificationManager.fetchAndRegisterFcmToken(context)
        val hasPermission = GacNotificationManager.hasNotificationPermission(context)
        if (!hasPermission && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        updateViewModel.checkForUpdates(force = false)
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        observeAccountLifecycle(lifecycleOwner, accountViewModel, this)
    }

    // Keyed on the screen, so this effect restarts on every navigation and also on the first
    // composition, when the screen is HOME. At startup, therefore, both this effect and the one
    // above call the unforced update check. Entering MENU refreshes the catalog without showing
    // the refreshing state.
    LaunchedEffect(currentScreen) {
        if (currentScreen == GacNavScreen.HOME) {
            updateViewModel.checkForUpdates(force = false)
        } else if (currentScreen == GacNavScreen.MENU) {
            accountViewModel.refreshMenuCatalog(showRefreshingState = false)
        }
    }

    // Collection runs in this effect's coroutine for as long as the scaffold stays composed, and
    // it is cancelled when the scaffold leaves. Keying on the view model restarts collection only
    // if a different view model instance is passed in.
    LaunchedEffect(updateViewModel) {
        updateViewModel.events.collect(UpdateEventCollector(context, updateViewModel, this, unknownAppsPermissionLauncher))
    }

    // Runs whenever the manager publishes a new pending route. Null or blank routes are ignored.
    // Otherwise the screen is switched first and the route is marked consumed afterwards. For
    // example, " Promotions " resolves to NOTIFICATIONS.
    LaunchedEffect(pendingPushRoute) {
        val route = pendingPushRoute
        if (route.isNullOrBlank()) return@LaunchedEffect
        currentScreen = resolveScreenForPushRoute(route)
        GacNotificationManager.consumeNavigationRoute()
    }

    // The nonce acts as an event counter. The starting value of 0 opens nothing, and each change
    // to a new positive value restarts the effect and shows the cart sheet again.
    LaunchedEffect(uiState.reopenCartEventNonce) {
        if (uiState.reopenCartEventNonce > 0) {
            showCartSheet = true
        }
    }

    val languageState = OrderRepository.language.collectAsState()
    val language by languageState
    val cartItems by OrderRepository.cartItems.collectAsState()
    // The count is taken from the repository and not computed from the list. Keying remember on
    // cartItems makes it recompute only when the collected cart list changes.
    val itemCount = remember(cartItems) { OrderRepository.getItemCount() }
    val isNl = language == AppLanguage.NL
    // On HOME the handler is disabled, so system back falls through to the activity's default
    // behaviour instead of being consumed here.
    val canHandleSystemBackInsideApp = currentScreen != GacNavScreen.HOME

    BackHandler(enabled = canHandleSystemBackInsideApp) {
        closeScreenOnBack(currentScreen) { updatedScreen ->
            currentScreen = updatedScreen
        }
    }

    // The bars receive the state objects themselves rather than their values, so taps in the top
    // or bottom bar write navigation and the sheet flag directly. The body receives them the same
    // way.
    Scaffold(
        containerColor = colors.background,
        topBar = {
            GacTopBar(colors, currentScreenState, isNl, promotions, showCartSheetState, itemCount)
        },
        bottomBar = {
            GacBottomBar(colors, currentScreenState)
        }
    ) { paddingValues ->
        gacAppScaffoldContent(
            updateViewModel = updateViewModel,
            accountViewModel = accountViewModel,
            themeMode = themeMode,
            onSelectThemeMode = onSelectThemeMode,
            currentScreen = currentScreenState,
            currentLanguage = languageState,
            profile = profile,
            activeOrders = activeOrders,
            storeConfig = storeConfig,
            updateState = updateState,
            showCartSheet = showCartSheetState,
            foregroundAlert = inAppAlert,
            colors = colors,
            innerPadding = paddingValues
        )
    }

    // The sheet is composed after the Scaffold, so it appears over the bars and the body.
    // Dismissing it clears the shared flag, and choosing checkout switches the body to the CART
    // screen.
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

    // The modal is composed on every pass with no condition at this level. The view model it
    // receives is the same one the screens use.
    CustomerAuthModal(
        language = language,
        viewModel = accountViewModel
    )
}

/**
 * Maps the current screen to its back target and reports that target through the callback, which
 * keeps this function free of Compose state. Most screens return to HOME. MENU_DETAIL goes back to
 * MENU, and the privacy and terms screens go back to ACCOUNT. HOME and any screen not listed
 * produce no call at all.
 */
private fun closeScreenOnBack(
    currentScreen: GacNavScreen,
    onCurrentScreenChange: (GacNavScreen) -> Unit
) {
    // PROFILE is handled before the when block, but it ends up at the same HOME target as the
    // grouped screens below.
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
    // Matching ignores surrounding whitespace and letter case, and several aliases share one
    // screen. For example, "ORDER" becomes "order" and maps to ORDERS. Anything unknown, including
    // an empty string, maps to HOME, so a route never leaves the screen unset.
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

// Logo and restaurant name; tapping the row returns to the home screen.
@Composable
fun BrandHeader(
    currentScreen: MutableState<GacNavScreen>,
    colors: GacExtendedColors,
    isNl: Boolean
) {
    Row(
        modifier = Modifier
            .clickable { setCurrentScreen(currentScreen, GacNavScreen.HOME) },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(
            painter = painterResource(id = R.drawable.gac_logo),
            contentDescription = "Example Grill Official Logo",
            modifier = Modifier
                .size(38.dp)
                .clip(CircleShape)
        )
        Spacer(modifier = Modifier.width(10.dp))
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Example Grill",
                color = colors.textPrimary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge
            )
            // The subtitle follows the language chosen in the top bar. Only this line is
            // translated; the title stays the same in both languages.
            Text(
                text = if (isNl) "Hoorn · Vers Fast-Casual" else "Hoorn · Fresh Fast-Casual",
                color = colors.accentText,
                fontSize = 10.sp
            )
        }
    }
}

/**
 * Fills the TopAppBar actions row from left to right: the language switch, the notifications
 * button and the cart button. It is a RowScope extension because it is placed inside that row. The
 * notifications button switches the shared screen state, while the cart button only raises the
 * shared sheet flag and does not navigate.
 */
@Composable
fun RowScope.TopAppBarContent(
    colors: GacExtendedColors,
    isNl: Boolean,
    currentScreen: MutableState<GacNavScreen>,
    promotions: State<List<CustomerPromotion>>,
    showCartSheet: MutableState<Boolean>,
    itemCount: Int
) {
    // Language Toggle
    Surface(
        modifier = Modifier
            .padding(end = 4.dp)
            .testTag("language_toggle_button"),
        shape = RoundedCornerShape(12.dp),
        color = colors.surfaceSecondary
    ) {
        LanguageSwitch(isNl = isNl, colors = colors)
    }

    // Notifications Icon Button
    IconButton(
        onClick = { openNotifications(currentScreen) },
        modifier = Modifier.testTag("app_bar_notifications_button")
    ) {
        NotificationsBadgeIcon(colors = colors, promotions = promotions, isNl = isNl)
    }

    // Cart Icon Button
    IconButton(
        onClick = { openCartSheet(showCartSheet) },
        modifier = Modifier.testTag("app_bar_cart_button")
    ) {
        CartBadgeIcon(itemCount = itemCount, colors = colors)
    }
}

// NL / EN toggle; the selected language is highlighted with the accent color.
@Composable
private fun LanguageSwitch(
    isNl: Boolean,
    colors: GacExtendedColors
) {
    Row(
        modifier = Modifier.padding(2.dp)
    ) {
        // A tap writes the language to OrderRepository. The new value reaches this switch again
        // through the language flow collected in GacAppScaffold, which recomputes isNl, so the
        // switch holds no selection state of its own.
        Surface(
            modifier = Modifier.clickable { OrderRepository.setLanguage(AppLanguage.NL) },
            shape = RoundedCornerShape(10.dp),
            color = if (isNl) colors.accent else Color.Transparent
        ) {
            Text(
                text = "NL",
                color = if (isNl) colors.onCtaPrimary else colors.textBody,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
            )
        }
        Surface(
            modifier = Modifier.clickable { OrderRepository.setLanguage(AppLanguage.EN) },
            shape = RoundedCornerShape(10.dp),
            color = if (!isNl) colors.accent else Color.Transparent
        ) {
            Text(
                text = "EN",
                color = if (!isNl) colors.onCtaPrimary else colors.textBody,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
            )
        }
    }
}

/**
 * Takes the promotions as a State and reads .value inside the badge lambda, so the read happens
 * where the dot is drawn. The dot shows only presence and has no count.
 */
@Composable
private fun NotificationsBadgeIcon(
    colors: GacExtendedColors,
    promotions: State<List<CustomerPromotion>>,
    isNl: Boolean
) {
    BadgedBox(
        badge = {
            // A plain dot badge while there are promotions to show
            if (promotions.value.isNotEmpty()) {
                Badge(
                    containerColor = colors.accent
                )
            }
        }
    ) {
        Icon(
            imageVector = Icons.Default.Notifications,
            contentDescription = if (isNl) "Meldingen en acties" else "Notifications and offers",
            modifier = Modifier.size(22.dp),
            tint = colors.textPrimary
        )
    }
}

/**
 * Setting this flag makes GacAppScaffold compose CartBottomSheet on its next recomposition.
 */
private fun openCartSheet(
    showCartSheet: MutableState<Boolean>
) {
    showCartSheet.value = true
}

/**
 * Notifications has no bottom-bar item, so this button and push routes are the ways to reach that
 * screen.
 */
private fun openNotifications(
    currentScreen: MutableState<GacNavScreen>
) {
    currentScreen.value = GacNavScreen.NOTIFICATIONS
}

/**
 * The numeric badge appears only when the count is above zero. The icon's description carries the
 * count for screen readers; for example, 3 gives "Shopping cart, 3 items".
 */
@Composable
private fun CartBadgeIcon(
    itemCount: Int,
    colors: GacExtendedColors
) {
    BadgedBox(
        badge = {
            if (itemCount > 0) {
                Badge(
                    containerColor = colors.accent
                ) {
                    Text(
                        text = "$itemCount",
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    ) {
        Icon(
            imageVector = Icons.Default.ShoppingBag,
            contentDescription = buildCartBadgeLabel(itemCount),
            modifier = Modifier.size(24.dp),
            tint = colors.textPrimary
        )
    }
}

// Cart badge: only shown when the cart holds at least one item
@Composable
fun GacCartBadge(itemCount: Int, colors: GacExtendedColors) {
    if (itemCount > 0) {
        Badge(
            containerColor = colors.ctaPrimary,
            contentColor = colors.onCtaPrimary
        ) {
            Text(
                text = itemCount.toString(),
                fontWeight = FontWeight.Bold
            )
        }
    }
}

@Composable
fun GacCartIcon(colors: GacExtendedColors) {
    Icon(
        imageVector = Icons.Default.ShoppingBag,
        contentDescription = "Shopping Cart",
        modifier = Modifier.size(24.dp),
        tint = colors.textPrimary
    )
}

/**
 * Offers five destinations. When the current screen has no item here, such as NOTIFICATIONS, CART,
 * ABOUT or SUPPORT, none of the items is selected. Each onClick lambda is remembered with no key,
 * so it keeps the state object it captured on the first composition.
 */
@Composable
fun GacBottomBar(
    colors: GacExtendedColors,
    currentScreen: MutableState<GacNavScreen>
) {
    Column {
        // Light theme separates the bar with a divider; dark theme uses elevation instead
        if (!colors.isDark) {
            HorizontalDivider(thickness = 1.dp, color = colors.border)
        }
        NavigationBar(
            containerColor = colors.surface,
            tonalElevation = if (colors.isDark) 8.dp else 0.dp
        ) {
            GacNavItem(
                label = "Home",
                icon = Icons.Default.Home,
                selected = currentScreen.value == GacNavScreen.HOME,
                onClick = remember { { currentScreen.value = GacNavScreen.HOME } },
                testTag = "nav_home"
            )
            GacNavItem(
                label = "Menu",
                icon = Icons.Default.RestaurantMenu,
                selected = currentScreen.value == GacNavScreen.MENU,
                onClick = remember { { currentScreen.value = GacNavScreen.MENU } },
                testTag = "nav_menu"
            )
            GacNavItem(
                label = "Orders",
                icon = Icons.Default.ReceiptLong,
                selected = currentScreen.value == GacNavScreen.ORDERS,
                onClick = remember { { currentScreen.value = GacNavScreen.ORDERS } },
                testTag = "nav_orders"
            )
            GacNavItem(
                label = "Account",
                icon = Icons.Default.Person,
                selected = currentScreen.value == GacNavScreen.ACCOUNT,
                onClick = remember { { currentScreen.value = GacNavScreen.ACCOUNT } },
                testTag = "nav_account"
            )
            GacNavItem(
                label = "Contact",
                icon = Icons.Default.Place,
                selected = currentScreen.value == GacNavScreen.CONTACT,
                onClick = remember { { currentScreen.value = GacNavScreen.CONTACT } },
                testTag = "nav_contact"
            )
        }
    }
}

// Foreground push banner, shown while an IncomingPushNotification is present. Tapping it
// navigates to the screen resolved by resolveScreenForPushRoute() and dismisses the alert.
@Composable
private fun AnimatedVisibilityScope.foregroundAlertBanner(
    foregroundAlert: State<IncomingPushNotification?>,
    colors: GacExtendedColors,
    currentScreen: MutableState<GacNavScreen>
) {
    // The alert is read once into a local variable. The click handler then navigates to the route
    // of the alert that was drawn, even if the state changes before the tap.
    val alert = foregroundAlert.value
    // AnimatedVisibility keeps composing its content during the exit animation after the state has
    // already become null. This check lets the banner draw nothing during that phase instead of
    // reading a missing alert.
    if (alert != null) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, colors.accent, RoundedCornerShape(16.dp))
                .clickable {
                    // Navigate to the screen this alert targets, then dismiss the banner.
                    currentScreen.value = resolveScreenForPushRoute(alert.route)
                    // Dismissal comes after navigation. Tapping the banner both changes the screen
                    // and clears the alert, which hides the banner.
                    GacNotificationManager.dismissForegroundAlert()
                }
                .testTag("foreground_push_banner"),
            shape = RoundedCornerShape(16.dp),
            color = colors.surface,
            tonalElevation = 8.dp,
            shadowElevation = if (colors.isDark) 0.dp else 6.dp
        ) {
            Row(
                modifier = Modifier.padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Icon(
                    imageVector = Icons.Default.NotificationsActive,
                    contentDescription = "Push Notification",
                    modifier = Modifier.size(22.dp),
                    tint = colors.accentText
                )
                Spacer(Modifier.width(12.dp))
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = alert.title,
                        color = colors.textPrimary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = alert.body,
                        color = colors.textBody,
                        fontSize = 12.sp
                    )
                }
                // The close button only clears the alert and leaves the current screen unchanged.
                IconButton(onClick = {
                    GacNotificationManager.dismissForegroundAlert()
                }, modifier = Modifier.size(48.dp)) {
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = "Dismiss",
                        modifier = Modifier.size(18.dp),
                        tint = colors.textMuted
                    )
                }
            }
        }
    }
}

internal fun acceptThemeMode(themeMode: AppThemeMode) {}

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

/**
 * Handles the POST_NOTIFICATIONS prompt result. A grant fetches and registers the token again, and
 * a denial is recorded as a push error. The diagnostics snapshot is refreshed in both cases.
 */
internal fun onNotificationPermissionResult(context: Context, granted: Boolean) {
    if (granted) {
        GacNotificationManager.fetchAndRegisterFcmToken(context)
    } else {
        AuthPushDiagnostics.recordPushError(
            context,
            "Android POST_NOTIFICATIONS permission was denied by user"
        )
    }
    AuthPushDiagnostics.refreshSnapshot(context)
}

/**
 * The result code is not read here; the view model is told of the return whatever the user chose
 * in settings.
 */
internal fun onUnknownAppsSettingsReturned(updateViewModel: AppUpdateViewModel, result: ActivityResult) {
    updateViewModel.onReturnedFromUnknownAppsSettings()
}

/**
 * Returns the onDispose result, so DisposableEffect removes the observer when the lifecycle owner
 * changes or the scaffold leaves composition. Because a lifecycle replays events to a newly added
 * observer, adding it while the owner is already resumed delivers ON_RESUME at once. The catalog
 * is therefore also refreshed on first attach.
 */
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
    lifecycleOwner.lifecycle.addObserver(observer)
    return scope.onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
}

private fun currentLanguage(currentLanguageState: State<AppLanguage>): AppLanguage =
    currentLanguageState.value

private fun cartItems(cartItemsState: State<List<CartItem>>): List<CartItem> =
    cartItemsState.value

internal fun goHome(currentScreenState: MutableState<GacNavScreen>) {
    setCurrentScreen(currentScreenState, GacNavScreen.HOME)
}

/**
 * Stacks the app bar and, in the light theme only, a divider. The bar's container uses the
 * background color in the dark theme and the surface color in the light theme. The brand header
 * and the actions share the same screen state object, so both can navigate.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun GacTopBar(
    colors: GacExtendedColors,
    currentScreenState: MutableState<GacNavScreen>,
    isNl: Boolean,
    promotionsState: State<List<CustomerPromotion>>,
    showCartSheetState: MutableState<Boolean>,
    itemCount: Int
) {
    Column {
        TopAppBar(
            title = { BrandHeader(currentScreenState, colors, isNl) },
            actions = {
                TopAppBarContent(colors, isNl, currentScreenState, promotionsState, showCartSheetState, itemCount)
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
    storeConfig: State<StoreCheckoutConfig>,
    updateState: State<AppUpdateUiState>,
    showCartSheet: MutableState<Boolean>,
    foregroundAlert: State<IncomingPushNotification?>,
    colors: GacExtendedColors,
    innerPadding: PaddingValues,
) {
    // The Scaffold's inner padding keeps every screen clear of both bars, while the alert overlay
    // floats within the same padded area.
    Box(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
        // The state is read here, so any write to it, from the bars, the banner, back handling or
        // a screen callback, recomposes this box and swaps the screen.
        when (currentScreen.value) {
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
                onDownloadUpdate = remember(updateViewModel) { { updateViewModel.startDownload() } },
                onCancelDownload = remember(updateViewModel) { { updateViewModel.cancelDownload() } },
                onInstallUpdate = remember(updateViewModel) { { updateViewModel.installDownloadedUpdate() } },
                onDismissUpdate = remember(updateViewModel) { { updateViewModel.resetIfIdle() } }
            )
            // Pull-to-refresh here calls refreshMenuCatalog with its default argument. The
            // automatic refreshes elsewhere in this file pass false for showing the refreshing
            // state.
            GacNavScreen.MENU -> MenuScreen(
                language = currentLanguage.value,
                onOpenCart = { showCartSheet.value = true },
                storeConfig = storeConfig.value,
                onRefreshMenu = remember(accountViewModel) { { accountViewModel.refreshMenuCatalog() } }
            )
            // Orders can open the cart sheet or jump to the menu, and both do so by writing the
            // shared state.
            GacNavScreen.ORDERS -> OrdersScreen(
                language = currentLanguage.value,
                viewModel = accountViewModel,
                onOpenCart = { showCartSheet.value = true },
                onBrowseMenu = { currentScreen.value = GacNavScreen.MENU }
            )
            GacNavScreen.ACCOUNT -> AccountScreen(
                currentLanguage = currentLanguage.value,
                viewModel = accountViewModel,
                updateState = updateState.value,
                // The card's check is the user's own, which the cooldown for automatic checks must not skip.
                onCheckUpdate = remember(updateViewModel) { { updateViewModel.checkForUpdates(force = true) } },
                onDownloadUpdate = remember(updateViewModel) { { updateViewModel.startDownload() } },
                onCancelDownload = remember(updateViewModel) { { updateViewModel.cancelDownload() } },
                onInstallUpdate = remember(updateViewModel) { { updateViewModel.installDownloadedUpdate() } },
                onOpenAbout = { currentScreen.value = GacNavScreen.ABOUT },
                onOpenContact = { currentScreen.value = GacNavScreen.CONTACT },
                onOpenSupport = { currentScreen.value = GacNavScreen.SUPPORT },
                selectedThemeMode = themeMode,
                onSelectThemeMode = onSelectThemeMode
            )
            GacNavScreen.ABOUT -> AboutScreen(currentLanguage = currentLanguage.value)
            GacNavScreen.CONTACT -> ContactScreen(currentLanguage = currentLanguage.value)
            // The preferences button opens the account screen, where the toggles live.
            GacNavScreen.NOTIFICATIONS -> NotificationsScreen(
                language = currentLanguage.value,
                viewModel = accountViewModel,
                onOpenAccountPreferences = { currentScreen.value = GacNavScreen.ACCOUNT }
            )
            // A placed order empties the cart and is followed on the orders screen.
            GacNavScreen.CART -> CheckoutScreen(
                currentLanguage = currentLanguage.value,
                viewModel = accountViewModel,
                onOrderPlaced = {
                    OrderRepository.clearCart()
                    currentScreen.value = GacNavScreen.ORDERS
                }
            )
            // The diagnostics screen's own back action goes to HOME, which matches what system
            // back does for SUPPORT.
            GacNavScreen.SUPPORT -> DiagnosticsScreen(
                language = currentLanguage.value,
                viewModel = accountViewModel,
                onBack = { currentScreen.value = GacNavScreen.HOME }
            )
            // No composable is named for these; nothing but system back refers to them yet.
            GacNavScreen.PROFILE,
            GacNavScreen.MENU_DETAIL,
            GacNavScreen.PRIVACY_POLICY,
            GacNavScreen.TERMS_CONDITIONS -> Unit
        }

        // Foreground notification overlay — drawn on top of every screen, floats
        // at the top of the content area.
        AnimatedVisibility(
            visible = foregroundAlert.value != null,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(horizontal = 16.dp, vertical = 12.dp)
        ) {
            // The banner receives the navigation state, so tapping it can move the user from
            // whatever screen is under it.
            foregroundAlertBanner(foregroundAlert, colors, currentScreen)
        }
    }
}

// Dismiss action of the foreground notification alert.
private fun dismissNotificationAlert() {
    GacNotificationManager.dismissForegroundAlert()
}

/**
 * Unlike the banner's own close icon, this one uses the secondary text color and has no set size.
 */
@Composable
private fun dismissNotificationIcon(colors: GacExtendedColors) {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "Dismiss notification",
        tint = colors.textSecondary
    )
}

private fun closeCartSheet(showCartSheet: MutableState<Boolean>) {
    setShowCartSheet(showCartSheet, false)
}

private fun openOrdersScreen(currentScreen: MutableState<GacNavScreen>) {
    setCurrentScreen(currentScreen, GacNavScreen.ORDERS)
}

/**
 * Takes its colors from GacTheme instead of a parameter. The label also serves as the icon's
 * content description. A selected item uses the accent color for its icon and bold primary text;
 * an unselected one uses the secondary color.
 */
@Composable
fun RowScope.GacNavItem(label: String, icon: ImageVector, selected: Boolean, onClick: () -> Unit, testTag: String) {
    val colors = GacTheme.colors

    NavigationBarItem(
        selected = selected,
        onClick = onClick,
        icon = {
            Icon(
                imageVector = icon,
                contentDescription = label,
                tint = if (selected) colors.accentText else colors.textSecondary
            )
        },
        label = {
            Text(
                text = label,
                color = if (selected) colors.textPrimary else colors.textSecondary,
                fontSize = 11.sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
            )
        },
        colors = NavigationBarItemDefaults.colors(
            indicatorColor = colors.navIndicator
        ),
        modifier = Modifier.testTag(testTag)
    )
}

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
     * Handles one event at a time as the flow emits them. In both cases a failure to open the next
     * screen is reported through reportInstallLaunchFailed, so the update view model hears about
     * it the same way whichever path failed.
     */
    override suspend fun emit(event: AppUpdateEvent) {
        when (event) {
            is AppUpdateEvent.LaunchPackageInstaller -> {
                // launchInstaller reports through its return value whether the installer was
                // started. Only a false result is reported back.
                val launched = ApkInstaller.launchInstaller(context, event.apkFile)
                if (!launched) {
                    // Notify the ViewModel that the installer could not be launched.
                    updateViewModel.reportInstallLaunchFailed()
                }
            }
            AppUpdateEvent.RequestUnknownAppsPermission -> {
                // Any Throwable raised while building or launching the settings intent is caught
                // and turned into the same install-launch failure.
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

/**
 * Wraps one observer and its lifecycle owner as a DisposableEffectResult, and removes that
 * observer when disposed. This is the same cleanup that observeAccountLifecycle sets up through
 * onDispose.
 */
class ObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}

// Spoken label of the cart icon, with the item count.
private fun buildCartBadgeLabel(itemCount: Int): String =
    if (itemCount == 1) "Shopping cart, 1 item" else "Shopping cart, $itemCount items"
