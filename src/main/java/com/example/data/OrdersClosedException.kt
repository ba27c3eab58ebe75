package com.example.data

/**
 * Signals that orders are closed. Distinct from a generic
 * [IllegalStateException] so callers can tell it apart by type.
 */
class OrdersClosedException(message: String) : IllegalStateException(message)
