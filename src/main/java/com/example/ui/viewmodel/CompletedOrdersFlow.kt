/*
 * Turns an order-list flow into one of completed orders by wrapping each downstream collector when
 * collection starts.
 */
package com.example.ui.viewmodel

import com.example.model.CustomerOrder
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CompletedOrdersFlow(
 private val flow: Flow<List<CustomerOrder>>
) : Flow<List<CustomerOrder>> {
 override suspend fun collect(collector: FlowCollector<List<CustomerOrder>>) {
 // Each call to collect collects the source flow again.
 flow.collect(CompletedOrdersCollector(collector))
 }
}
