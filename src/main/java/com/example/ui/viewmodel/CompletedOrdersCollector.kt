/*
 * Filters each emitted order list down to completed orders before passing it on to the wrapped
 * collector.
 */
package com.example.ui.viewmodel

import com.example.model.CustomerOrder
import kotlinx.coroutines.flow.FlowCollector

class CompletedOrdersCollector(
 private val collector: FlowCollector<List<CustomerOrder>>
) : FlowCollector<List<CustomerOrder>> {
 override suspend fun emit(value: List<CustomerOrder>) {
 // A list with no completed orders is still emitted, as an empty list.
 collector.emit(value.filter { it.status.code == "COMPLETED" })
 }
}
