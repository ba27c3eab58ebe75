/*
 * Filters each emitted order list down to cancelled orders before passing it on to the wrapped
 * collector.
 */
package com.example.ui.viewmodel

import com.example.model.CustomerOrder
import kotlinx.coroutines.flow.FlowCollector

class CancelledOrdersCollector(
 private val collector: FlowCollector<List<CustomerOrder>>
) : FlowCollector<List<CustomerOrder>> {
 override suspend fun emit(value: List<CustomerOrder>) {
 // A list with no cancelled orders is still emitted, as an empty list.
 collector.emit(value.filter { it.status.code == "CANCELLED" })
 }
}
