/*
 * Forwards each emitted order list downstream, keeping only orders whose status reports active.
 */
package com.example.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector

internal class ActiveOrdersCollector(
    private val collector: FlowCollector<List<com.example.model.CustomerOrder>>
) : FlowCollector<List<com.example.model.CustomerOrder>> {
    override suspend fun emit(value: List<com.example.model.CustomerOrder>) {
        // An empty or fully inactive list is still emitted, as an empty list.
        val activeOrders = value.filter { it.status.isActive }
        collector.emit(activeOrders)
    }
}
