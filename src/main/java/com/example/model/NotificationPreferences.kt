/*
 * Holds three notification opt-in flags, all on by default.
 */
package com.example.model

data class NotificationPreferences(
    val orderUpdates: Boolean = true,
    val promotions: Boolean = true,
    val news: Boolean = true
)
