/*
 * Re-emits the upstream order lists with inactive orders removed, by routing upstream collection
 * through ActiveOrdersCollector.
 */
package com.example.ui.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ActiveOrdersFlow(
    private val upstream: Flow<List<com.example.model.CustomerOrder>>
) : Flow<List<com.example.model.CustomerOrder>> {
    override suspend fun collect(collector: FlowCollector<List<com.example.model.CustomerOrder>>) {
        // Each call collects upstream anew and wraps the given collector, so nothing is cached
        // between collectors.
        upstream.collect(ActiveOrdersCollector(collector))
    }
}
