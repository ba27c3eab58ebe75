/*
 * Holds an incoming push notification's id, title, body and route as immutable strings.
 */
package com.example.notifications

data class IncomingPushNotification(
    val id: String,
    val title: String,
    val body: String,
    val route: String,
)
