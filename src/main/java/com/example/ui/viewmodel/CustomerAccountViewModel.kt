/*
 * An Android view model that drives customer sign-in, account linking, profile and address edits,
 * order placement and reorder for the UI. It wraps an auth repository and a Firestore repository,
 * re-exposes their StateFlows, and derives order lists and a localized orders error with eagerly
 * started stateIn flows. One MutableStateFlow of CustomerUiState carries loading, messages, the
 * auth sheet, any link conflict and the cart-reopen nonce. Most account actions go through
 * runAction, which launches in viewModelScope and maps failures into authError. An init collector
 * on currentUser resets state on sign-out and, through AuthUserCollector, starts user listeners,
 * writes the profile and closes the auth sheet on sign-in; messages are Dutch or English by the
 * shared OrderRepository language.
 */
package com.example.ui.viewmodel

import android.app.Activity
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.CartValidationException
import com.example.data.CustomerAuthRepository
import com.example.data.CustomerFirestoreRepository
import com.example.data.FirestoreDiagnosticException
import com.example.data.OAuthOutcome
import com.example.data.OrderRepository
import com.example.data.OrdersClosedException
import com.example.model.AccountLinkConflict
import com.example.model.AppLanguage
import com.example.model.CustomerOrder
import com.example.model.CustomerPromotion
import com.example.model.CustomerUserProfile
import com.example.model.DiningOption
import com.example.model.NotificationPreferences
import com.example.model.PaymentMethod
import com.example.model.ReorderSummary
import com.example.model.SavedAddress
import com.example.model.StoreCheckoutConfig
import com.google.firebase.auth.FirebaseUser
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Owns both repositories for its whole lifetime; they are built here and released together in
 * onCleared, so nothing else should release them.
 */
class CustomerAccountViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Both repositories get the application context, which outlives this view model.
     */
    private val authRepo = CustomerAuthRepository(application.applicationContext)
    private val firestoreRepo = CustomerFirestoreRepository(application.applicationContext)

    /**
     * These are the repositories' own flows, exposed read-only, so their values change only
     * through repository calls.
     */
    val currentUser: StateFlow<FirebaseUser?> = authRepo.currentUser
    val profile: StateFlow<CustomerUserProfile?> = firestoreRepo.profile
    val addresses: StateFlow<List<SavedAddress>> = firestoreRepo.addresses
    val orders: StateFlow<List<CustomerOrder>> = firestoreRepo.orders
    val ordersLoading: StateFlow<Boolean> = firestoreRepo.ordersLoading

    // Diagnostic listener errors are turned into a localized, user-facing message.
    val ordersError: StateFlow<String?> = DiagnosticMessageFlow(firestoreRepo.ordersError, this)
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)
    val promotions: StateFlow<List<CustomerPromotion>> = firestoreRepo.promotions

    /**
     * Read synchronously through .value in placeOrder and reorder, so those decisions use whatever
     * config has arrived by the time of the call.
     */
    val storeConfig: StateFlow<StoreCheckoutConfig> = firestoreRepo.storeConfig
    /**
     * The three order lists wrap the same orders flow; stateIn with Eagerly starts collecting in
     * viewModelScope at construction and yields emptyList until the first value. Because
     * collection starts during construction, anything the wrappers reach through this view model
     * must be declared above them, as orders and authRepo are.
     */
    val activeOrders: StateFlow<List<CustomerOrder>> = ActiveOrdersFlow(orders)
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val completedOrders: StateFlow<List<CustomerOrder>> = CompletedOrdersFlow(orders)
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val cancelledOrders: StateFlow<List<CustomerOrder>> = CancelledOrdersFlow(orders)
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * The single mutable UI state; every change goes through update, so concurrent coroutines each
     * copy from the latest value instead of overwriting each other.
     */
    private val _uiState = MutableStateFlow(CustomerUiState())
    val uiState: StateFlow<CustomerUiState> = _uiState.asStateFlow()

    /**
     * Held between registerWithEmail and the resulting sign-in emission, so AuthUserCollector can
     * hand the names and phone to ensureCustomerProfile. They are cleared on sign-out and right
     * after being read.
     */
    private var pendingFirstName: String? = null
    private var pendingLastName: String? = null
    private var pendingPhone: String? = null

    init {
        // Catalog listeners start before any user exists and do not depend on sign-in.
        firestoreRepo.startPublicCatalogListeners()
        viewModelScope.launch {
            // Only non-null errors are copied, so clearing the repository error leaves
            // uiState.authError as it is. clearMessages clears both.
            firestoreRepo.listenerError.collect(AuthErrorCollector(this@CustomerAccountViewModel))
        }
        viewModelScope.launch {
            // On sign-out, pending registration fields, user listeners and any link conflict are
            // dropped, so a later sign-in never links a stale credential. Every non-null user
            // clears messages; AuthUserCollector then starts the user's listeners, creates the
            // profile and advances the auth sheet.
            val authUserCollector = AuthUserCollector(this@CustomerAccountViewModel)
            // One AuthUserCollector instance handles every emission, null ones included.
            currentUser.collect { user ->
                if (user == null) {
                    pendingFirstName = null
                    pendingLastName = null
                    pendingPhone = null
                    firestoreRepo.stopUserListeners()
                    if (_uiState.value.linkConflict != null) {
                        _uiState.update { it.copy(linkConflict = null) }
                    }
                } else {
                    _uiState.update { it.copy(authError = null, statusMessage = null) }
                }
                // Null users are passed on too: AuthUserCollector calls startUserListeners with
                // the value before it returns on null.
                authUserCollector.emit(user)
            }
        }
    }

    fun isFirebaseReady(): Boolean = authRepo.isFirebaseReady()

    /**
     * Clears the repository's listener errors as well as the three messages held in uiState:
     * authError, statusMessage and reorderBanner.
     */
    fun clearMessages() {
        firestoreRepo.clearAllListenerErrors()
        _uiState.update { it.copy(authError = null, statusMessage = null, reorderBanner = null) }
    }

    /**
     * authError is cleared with the conflict because setConflict puts its explanation in
     * authError.
     */
    fun clearLinkConflict() {
        _uiState.update { it.copy(authError = null, linkConflict = null) }
    }

    /**
     * openCartAfterAuth is remembered so handleAuthSuccessTransition can raise a cart-reopen event
     * after a successful sign-in.
     */
    fun openAuthSheet(reason: String? = null, openCartAfterAuth: Boolean = false) {
        _uiState.update {
            it.copy(
                showAuthSheet = true,
                authPromptReason = reason,
                openCartOnAuthSuccess = openCartAfterAuth,
                authError = null
            )
        }
    }

    /**
     * Called after every non-null user emission; it only acts when the sheet is open or a cart
     * reopen is pending, so a restored session at start-up changes nothing. The nonce goes up by
     * one, for example 3 to 4, so observers see a new value for each reopen request. It also drops
     * any link conflict.
     */
    private fun handleAuthSuccessTransition() {
        val state = _uiState.value
        val shouldAdvance = state.showAuthSheet || state.openCartOnAuthSuccess
        if (!shouldAdvance) return
        _uiState.update {
            it.copy(
                showAuthSheet = false,
                authPromptReason = null,
                openCartOnAuthSuccess = false,
                reopenCartEventNonce = if (it.openCartOnAuthSuccess) it.reopenCartEventNonce + 1 else it.reopenCartEventNonce,
                authError = null,
                linkConflict = null
            )
        }
    }

    /**
     * Unlike a successful sign-in, dismissal leaves linkConflict and reopenCartEventNonce
     * untouched, so a pending conflict is still there when the sheet reopens.
     */
    fun dismissAuthSheet() {
        _uiState.update {
            it.copy(
                showAuthSheet = false,
                authPromptReason = null,
                openCartOnAuthSuccess = false,
                authError = null
            )
        }
    }

    /**
     * Both subscription calls read currentUser at call time, so a call made while signed out
     * passes null.
     */
    fun ensureOrdersSubscribed() {
        firestoreRepo.ensureOrdersListenerActive(currentUser.value)
    }

    fun retryOrdersSubscription() {
        firestoreRepo.retryOrdersSubscription(currentUser.value)
    }

    /**
     * Runs outside runAction, so uiState.loading and authError are not touched;
     * showRefreshingState goes straight to the repository.
     */
    fun refreshMenuCatalog(showRefreshingState: Boolean = true) {
        viewModelScope.launch {
            firestoreRepo.refreshCatalogFromServer(showRefreshingState)
        }
    }

    /**
     * Reads the shared language on each call, so every message follows the language chosen at the
     * moment it is built.
     */
    private fun isNl(): Boolean = OrderRepository.language.value == AppLanguage.NL

    fun loginWithEmail(email: String, password: String) = runAction {
        // Captured before the sign-in await, because the sign-in emission runs
        // handleAuthSuccessTransition, which sets linkConflict to null.
        val conflict = _uiState.value.linkConflict
        val user = authRepo.loginWithEmail(email, password)
        completePendingLinkIfAny(user, conflict)
    }

    fun registerWithEmail(
        firstName: String,
        lastName: String,
        phone: String,
        email: String,
        password: String
    ) {
        // Stored before launching, because the sign-up emits a new user, and AuthUserCollector may
        // write the profile with these values before the block below resumes.
        pendingFirstName = firstName
        pendingLastName = lastName
        pendingPhone = phone
        runAction {
            val user = authRepo.registerWithEmail(firstName, lastName, email, password)
            // Writes the profile again with explicit overrides; both paths pass the same names and
            // phone, so the profile gets them whichever write runs first.
            firestoreRepo.ensureCustomerProfile(
                user = user,
                firstNameOverride = firstName,
                lastNameOverride = lastName,
                phoneOverride = phone,
                languageCode = if (isNl()) "nl" else "en"
            )
            _uiState.update {
                it.copy(
                    statusMessage = if (isNl()) {
                        "Account aangemaakt! Controleer je e-mail voor de verificatielink."
                    } else {
                        "Account created! Check your inbox for the verification email."
                    }
                )
            }
        }
    }

    fun signInWithGoogle(activity: Activity) = runAction {
        val conflict = _uiState.value.linkConflict
        // SignedIn finishes any pending link; LinkConflict stores the new conflict and its
        // explanation through setConflict, so the user can sign in with the other method and link
        // both.
        when (val outcome = authRepo.signInWithGoogle(activity)) {
            is OAuthOutcome.SignedIn -> completePendingLinkIfAny(outcome.user, conflict)
            is OAuthOutcome.LinkConflict -> setConflict(outcome.conflict)
        }
    }

    fun signInWithFacebook(activity: Activity) = runAction {
        val conflict = _uiState.value.linkConflict
        // Same flow as the Google sign-in, using the Facebook provider.
        when (val outcome = authRepo.signInWithFacebook(activity)) {
            is OAuthOutcome.SignedIn -> completePendingLinkIfAny(outcome.user, conflict)
            is OAuthOutcome.LinkConflict -> setConflict(outcome.conflict)
        }
    }

    /**
     * Returns without a message or loading when there is no conflict or its email is blank. The
     * conflict stays in uiState, so loginWithEmail captures it and links the pending credential
     * after the password sign-in.
     */
    fun resolveConflictWithEmail(password: String) {
        val conflict = _uiState.value.linkConflict ?: return
        val email = conflict.email
        if (email.isBlank()) return
        loginWithEmail(email, password)
    }

    /**
     * The conflict is read inside signInWithGoogle before its sign-in, so simply rerunning the
     * sign-in is enough to link.
     */
    fun resolveConflictWithGoogle(activity: Activity) {
        signInWithGoogle(activity)
    }

    fun resolveConflictWithFacebook(activity: Activity) {
        signInWithFacebook(activity)
    }

    /**
     * This does nothing unless a link conflict was pending when the sign-in started: the sign-in's
     * auth-state change may already have cleared it. The stored credential is linked only after
     * the sign-in succeeded. If linking fails, runAction reports the error.
     */
    private suspend fun completePendingLinkIfAny(user: FirebaseUser?, conflict: AccountLinkConflict?) {
        conflict ?: return
        // The credential stored in the conflict is linked by the auth repository, and the returned
        // user is used for the profile write below.
        val linkedUser = authRepo.linkPendingCredential(conflict.pendingCredential)
        firestoreRepo.ensureCustomerProfile(
            user = linkedUser,
            languageCode = if (isNl()) "nl" else "en"
        )
        // The conflict is cleared only after the link and the profile write both succeed; a
        // failure leaves it in place for another attempt.
        _uiState.update {
            it.copy(
                statusMessage = if (isNl()) {
                    "Inlogmethodes succesvol aan je account gekoppeld!"
                } else {
                    "Sign-in method linked to your account!"
                },
                linkConflict = null
            )
        }
    }

    /**
     * The explanation goes in authError, which runAction keeps after a successful block, so it
     * stays on screen while the conflict waits.
     */
    private fun setConflict(conflict: AccountLinkConflict) {
        _uiState.update {
            it.copy(
                authError = if (isNl()) {
                    "Dit e-mailadres gebruikt al een andere inlogmethode. Log daarmee in om beide methodes te koppelen."
                } else {
                    "This email already uses another sign-in method. " +
                        "Sign in with that method below to link both accounts."
                },
                linkConflict = conflict
            )
        }
    }

    fun sendPasswordReset(email: String) = runAction {
        authRepo.sendPasswordReset(email)
        _uiState.update {
            it.copy(
                statusMessage = if (isNl()) {
                    "Herstelmail verzonden naar ${email.trim()}."
                } else {
                    "Password reset email sent to ${email.trim()}."
                }
            )
        }
    }

    fun resendVerification() = runAction {
        authRepo.resendVerificationEmail()
        _uiState.update {
            it.copy(
                statusMessage = if (isNl()) {
                    "Verificatiemail opnieuw verzonden."
                } else {
                    "Verification email sent."
                }
            )
        }
    }

    fun refreshUserSession() = runAction {
        // With no reloaded user, the action ends quietly and only loading is reset.
        val user = authRepo.reloadCurrentUser() ?: return@runAction
        firestoreRepo.ensureCustomerProfile(
            user = user,
            languageCode = if (isNl()) "nl" else "en"
        )
    }

    fun saveProfileDetails(firstName: String, lastName: String, phone: String) {
        // Signed-out calls return at once, without setting loading or any message; the user is
        // captured before the launch.
        val user = currentUser.value ?: return
        runAction {
            // A fresh action object is built and invoked right away for each save.
            SaveProfileDetailsAction(firstName, lastName, this, user, phone)()
        }
    }

    fun updateNotificationPreferences(prefs: NotificationPreferences) {
        val user = currentUser.value ?: return
        runAction {
            firestoreRepo.updateNotificationPreferences(user, prefs, if (isNl()) "nl" else "en")
        }
    }

    fun saveAddress(address: SavedAddress) {
        // The user is captured before launching, so the save goes to the account that was signed
        // in when the call was made.
        val user = currentUser.value ?: return
        runAction {
            // userId is always overwritten with the signed-in uid.
            firestoreRepo.saveAddress(
                user,
                address.copy(userId = user.uid),
                if (isNl()) "nl" else "en"
            )
            _uiState.update {
                it.copy(statusMessage = if (isNl()) "Adres opgeslagen." else "Address saved.")
            }
        }
    }

    fun setDefaultAddress(addressId: String) {
        val user = currentUser.value ?: return
        runAction {
            firestoreRepo.setDefaultAddress(user, addressId, if (isNl()) "nl" else "en")
        }
    }

    fun deleteAddress(addressId: String) {
        val user = currentUser.value ?: return
        runAction {
            // Only the uid and address id are passed here; no language code is sent, unlike the
            // other address calls.
            firestoreRepo.deleteAddress(user.uid, addressId)
        }
    }

    fun linkFacebook(activity: Activity) = runAction {
        // After linking or unlinking, the profile is written again with the user returned by the
        // auth repository.
        val user = authRepo.linkFacebookToCurrentUser(activity)
        firestoreRepo.ensureCustomerProfile(user, languageCode = if (isNl()) "nl" else "en")
        _uiState.update {
            it.copy(
                statusMessage = if (isNl()) {
                    "Facebook gekoppeld aan je account."
                } else {
                    "Facebook linked to your account."
                }
            )
        }
    }

    fun linkPassword(password: String) = runAction {
        val user = authRepo.linkPasswordToCurrentUser(password)
        firestoreRepo.ensureCustomerProfile(user, languageCode = if (isNl()) "nl" else "en")
        _uiState.update {
            it.copy(
                statusMessage = if (isNl()) {
                    "Wachtwoord succesvol gekoppeld."
                } else {
                    "Password login linked."
                }
            )
        }
    }

    fun unlinkProvider(providerId: String) = runAction {
        val user = authRepo.unlinkProvider(providerId)
        firestoreRepo.ensureCustomerProfile(user, languageCode = if (isNl()) "nl" else "en")
    }

    fun changePassword(currentPassword: String, newPassword: String) = runAction {
        authRepo.changePassword(currentPassword, newPassword)
        _uiState.update {
            it.copy(statusMessage = if (isNl()) "Wachtwoord bijgewerkt." else "Password updated.")
        }
    }

    fun deleteAccount(currentPassword: String?) = runAction {
        // The user's Firestore data is deleted by the repository as part of deletion; the user
        // listeners stop when currentUser becomes null.
        authRepo.deleteAccount(currentPassword) { uid ->
            DeleteAccountAction(this)(uid)
        }
        // Set only after deleteAccount returns without throwing; a failure goes to authError
        // instead.
        _uiState.update {
            it.copy(statusMessage = if (isNl()) "Account definitief verwijderd." else "Account permanently deleted.")
        }
    }

    fun logout() = runAction {
        // Listeners stop before sign-out; the currentUser collector stops them again once the null
        // user arrives.
        firestoreRepo.stopUserListeners()
        authRepo.logout()
    }

    /**
     * Returns a Result instead of going through runAction so the caller gets the placed order or
     * the failure directly. The closed-store check runs before the sign-in check and before loading
     * is set.
     */
    suspend fun placeOrder(
        customerName: String,
        customerPhone: String,
        diningOption: DiningOption,
        deliveryAddress: SavedAddress?,
        saveNewAddress: Boolean,
        paymentMethod: PaymentMethod,
        kitchenNotes: String
    ): Result<CustomerOrder> {
        // The config is read once; a closed store fails at once with the localized closed message
        // in authError and an OrdersClosedException.
        val config = storeConfig.value
        if (!config.ordersOpen) {
            val message = config.resolvedClosedOrdersMessage(isNl())
            _uiState.update { it.copy(loading = false, authError = message) }
            return Result.failure(OrdersClosedException(message))
        }
        // A signed-out call fails with an English message and does not touch uiState.
        val user = currentUser.value
            ?: return Result.failure(IllegalStateException("Sign in required to place an order."))
        return try {
            _uiState.update { it.copy(loading = true, authError = null) }
            // The address is saved only for delivery, when saving was asked for, an address exists
            // and it has no id yet, meaning it is not stored.
            if (diningOption == DiningOption.DELIVERY && saveNewAddress && deliveryAddress != null && deliveryAddress.id.isBlank()) {
                // A failed address save is swallowed and the order still goes ahead. isDefault is
                // true only when the user has no saved addresses yet, so a first address becomes
                // the default.
                runCatching {
                    firestoreRepo.saveAddress(
                        user,
                        deliveryAddress.copy(
                            userId = user.uid,
                            isDefault = addresses.value.isEmpty()
                        ),
                        if (isNl()) "nl" else "en"
                    )
                }
            }
            // The ID token is fetched just before the order call and passed to the repository with
            // the order.
            val idToken = authRepo.getIdToken()
            // The order uses deliveryAddress as passed in, not the copy stamped with userId
            // that was saved above.
            val order = firestoreRepo.placeOrder(
                user = user,
                customerName = customerName,
                customerPhone = customerPhone,
                diningOption = diningOption,
                deliveryAddress = deliveryAddress,
                paymentMethod = paymentMethod,
                kitchenNotes = kitchenNotes,
                languageCode = if (isNl()) "nl" else "en",
                idToken = idToken
            )
            _uiState.update { it.copy(loading = false) }
            Result.success(order)
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the calling coroutine still ends as cancelled.
            throw error
        } catch (error: CartValidationException) {
            // Cart validation failures show no authError; the caller gets the exception in the
            // Result and handles it.
            _uiState.update { it.copy(loading = false, authError = null) }
            Result.failure(error)
        } catch (error: Throwable) {
            // Any other failure is mapped to a localized message in authError and also returned to
            // the caller.
            val message = authRepo.mapAuthError(error, isNl())
            _uiState.update { it.copy(loading = false, authError = message) }
            Result.failure(error)
        }
    }

    /**
     * The cart is rebuilt from the past order first; the dining option then follows the order,
     * except that delivery becomes takeaway when the store has delivery turned off.
     */
    fun reorder(order: CustomerOrder, onOpenCart: () -> Unit) {
        val summary = OrderRepository.reorderFromOrder(order)
        if (order.diningOption == DiningOption.DELIVERY && !storeConfig.value.deliveryEnabled) {
            OrderRepository.setDiningOption(DiningOption.TAKEAWAY)
        } else {
            OrderRepository.setDiningOption(order.diningOption)
        }
        val banner = buildReorderBanner(summary, isNl())
        _uiState.update { it.copy(reorderBanner = banner) }
        // The cart opens only when at least one item was added; otherwise just the banner explains
        // why.
        if (summary.addedItems.isNotEmpty()) {
            onOpenCart()
        }
    }

    /**
     * Nothing added gives the "none available" text. Otherwise the parts are joined by a space:
     * with unavailable names Soup and Tea and priceChangedCount 2, the English result is
     * "Unavailable (skipped): Soup, Tea. Current menu pricing applied for 2 item(s)."
     */
    private fun buildReorderBanner(summary: ReorderSummary, isNl: Boolean): String? {
        if (summary.addedItems.isEmpty()) {
            return if (isNl) {
                "Geen items uit deze bestelling zijn momenteel beschikbaar."
            } else {
                "None of the items from this order are currently available."
            }
        }
        val parts = mutableListOf<String>()
        if (summary.unavailableItemNames.isNotEmpty()) {
            val names = summary.unavailableItemNames.joinToString(", ")
            parts.add(if (isNl) "Niet beschikbaar (overgeslagen): $names." else "Unavailable (skipped): $names.")
        }
        if (summary.priceChangedCount > 0) {
            parts.add(
                if (isNl) {
                    "Actuele menuprijzen toegepast voor ${summary.priceChangedCount} item(s)."
                } else {
                    "Current menu pricing applied for ${summary.priceChangedCount} item(s)."
                }
            )
        }
        // With items added and nothing skipped or repriced, the joined text is empty and the
        // banner is null.
        return parts.joinToString(" ").takeIf { it.isNotBlank() }
    }

    /**
     * Every action first sets loading and clears authError and statusMessage. Only loading is reset on
     * success, so an error the block sets itself, as setConflict does, stays visible.
     */
    private fun runAction(block: suspend () -> Unit) {
        // Actions are not serialized: each call launches its own coroutine, and all of them share
        // one loading flag.
        viewModelScope.launch {
            _uiState.update { it.copy(loading = true, authError = null, statusMessage = null) }
            try {
                block()
                _uiState.update { it.copy(loading = false) }
            } catch (error: CancellationException) {
                // Cancellation resets loading and is rethrown so the coroutine still ends as
                // cancelled.
                _uiState.update { it.copy(loading = false) }
                throw error
            } catch (error: Throwable) {
                // Every other failure is mapped by the auth repository into a message in the
                // current language.
                _uiState.update {
                    it.copy(
                        loading = false,
                        authError = authRepo.mapAuthError(error, isNl())
                    )
                }
            }
        }
    }

    override fun onCleared() {
        // Both repositories are released before super.onCleared.
        authRepo.release()
        firestoreRepo.release()
        super.onCleared()
    }

    // Shows a Firestore diagnostic error only while signed in and no auth error is displayed yet.
    internal class AuthErrorCollector(
        private val viewModel: CustomerAccountViewModel
    ) : FlowCollector<FirestoreDiagnosticException?> {
        override suspend fun emit(value: FirestoreDiagnosticException?) {
            if (value != null && viewModel.currentUser.value != null) {
                // The check runs inside update, so it compares against the latest authError, not a
                // stale copy.
                viewModel._uiState.update { state ->
                    state.copy(
                        authError = if (state.authError == null) {
                            viewModel.authRepo.mapAuthError(value, viewModel.isNl())
                        } else {
                            state.authError
                        }
                    )
                }
            }
        }
    }

    /**
     * Handles each currentUser emission: it restarts user listeners, and for a signed-in user it
     * writes the profile and advances the auth sheet.
     */
    internal class AuthUserCollector(
        private val viewModel: CustomerAccountViewModel
    ) : FlowCollector<FirebaseUser?> {
        override suspend fun emit(value: FirebaseUser?) {
            // Called for every emission, null included, before the null check.
            viewModel.firestoreRepo.startUserListeners(value)
            if (value == null) return
            // Pending sign-up details are consumed once for the new profile.
            val fName = viewModel.pendingFirstName
            val lName = viewModel.pendingLastName
            val phone = viewModel.pendingPhone
            viewModel.pendingFirstName = null
            viewModel.pendingLastName = null
            viewModel.pendingPhone = null
            // Failures are caught here so the currentUser collection in init keeps running; the
            // mapped message goes into authError.
            try {
                viewModel.firestoreRepo.ensureCustomerProfile(value, fName, lName, phone, if (viewModel.isNl()) "nl" else "en")
            } catch (ce: CancellationException) {
                throw ce
            } catch (t: Throwable) {
                viewModel._uiState.update { it.copy(authError = viewModel.authRepo.mapAuthError(t, viewModel.isNl())) }
            }
            // Runs whether or not the profile write succeeded.
            viewModel.handleAuthSuccessTransition()
        }
    }

    /**
     * A cold flow that turns each diagnostic from upstream into the message text given by
     * mapAuthError, one value for each upstream value.
     */
    internal class DiagnosticMessageFlow(
        private val upstream: Flow<FirestoreDiagnosticException?>,
        private val viewModel: CustomerAccountViewModel
    ) : Flow<String?> {
        override suspend fun collect(collector: FlowCollector<String?>) {
            upstream.collect(DiagnosticMessageCollector(collector, viewModel))
        }
    }

    internal class DiagnosticMessageCollector(
        private val collector: FlowCollector<String?>,
        private val viewModel: CustomerAccountViewModel
    ) : FlowCollector<FirestoreDiagnosticException?> {
        override suspend fun emit(value: FirestoreDiagnosticException?) {
            // Null passes through as null, so a cleared repository error clears ordersError; the
            // language is read at each emission.
            collector.emit(value?.let { viewModel.authRepo.mapAuthError(it, viewModel.isNl()) })
        }
    }

    internal class SaveProfileDetailsAction(
        private val firstName: String,
        private val lastName: String,
        private val viewModel: CustomerAccountViewModel,
        private val user: FirebaseUser,
        private val phone: String
    ) {
        suspend operator fun invoke() {
            // Blank parts are dropped after trimming: " A " and "B" give "A B", " A " and "" give
            // "A", and two blank names give "", which skips the display-name update.
            val fullName = listOf(firstName.trim(), lastName.trim()).filter { it.isNotEmpty() }.joinToString(" ")
            if (fullName.isNotEmpty()) {
                viewModel.authRepo.updateDisplayName(fullName)
            }
            // The Firestore update gets the names as entered, not the trimmed values used for the
            // display name.
            viewModel.firestoreRepo.updateProfileDetails(user, firstName, lastName, phone, if (viewModel.isNl()) "nl" else "en")
            viewModel._uiState.update { it.copy(statusMessage = if (viewModel.isNl()) "Profiel opgeslagen." else "Profile saved.") }
        }
    }

    /**
     * Wraps the Firestore data deletion so it can be passed to the auth repository as the uid
     * callback.
     */
    internal class DeleteAccountAction(
        private val viewModel: CustomerAccountViewModel
    ) {
        suspend operator fun invoke(uid: String) {
            viewModel.firestoreRepo.deleteCustomerFirestoreData(uid)
        }
    }
}
