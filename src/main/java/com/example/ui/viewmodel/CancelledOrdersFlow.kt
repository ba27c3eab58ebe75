/*
 * Turns an order-list flow into one of cancelled orders by wrapping each downstream collector when
 * collection starts.
 */
package com.example.ui.viewmodel

import com.example.model.CustomerOrder
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CancelledOrdersFlow(
 private val flow: Flow<List<CustomerOrder>>
) : Flow<List<CustomerOrder>> {
 override suspend fun collect(collector: FlowCollector<List<CustomerOrder>>) {
 // Each call to collect collects the source flow again.
 flow.collect(CancelledOrdersCollector(collector))
 }
}
