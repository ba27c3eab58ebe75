package com.example.ui.viewmodel

import com.example.data.FirestoreDiagnosticException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class DiagnosticMessageFlow(
    private val upstream: Flow<FirestoreDiagnosticException?>,
    private val viewModel: CustomerAccountViewModel
) : Flow<String?> {
    /**
     * Each collect starts its own upstream collection. Nothing is shared between collectors.
     */
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(DiagnosticMessageCollector(collector, viewModel))
    }
}
