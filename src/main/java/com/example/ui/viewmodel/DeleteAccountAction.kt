package com.example.ui.viewmodel

internal class DeleteAccountAction(
    private val viewModel: CustomerAccountViewModel
) {
    /**
     * Removes only the Firestore data for uid.
     */
    suspend operator fun invoke(uid: String) {
        viewModel.firestoreRepo.deleteCustomerFirestoreData(uid)
    }
}
