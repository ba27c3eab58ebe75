package com.example.ui.viewmodel

import com.example.data.FirestoreDiagnosticException
import kotlinx.coroutines.flow.FlowCollector

internal class DiagnosticMessageCollector(
    private val collector: FlowCollector<String?>,
    private val viewModel: CustomerAccountViewModel
) : FlowCollector<FirestoreDiagnosticException?> {
    /**
     * Null passes through, clearing the message. The language is read at each emission.
     */
    override suspend fun emit(value: FirestoreDiagnosticException?) {
        collector.emit(value?.let { viewModel.authRepo.mapAuthError(it, viewModel.isNl()) })
    }
}
