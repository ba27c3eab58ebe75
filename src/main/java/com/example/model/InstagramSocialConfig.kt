/*
 * Holds an Instagram handle, profile link and a feed-configured flag, each with a default.
 */
package com.example.model

data class InstagramSocialConfig(
    val handle: String = "@examplebistro",
    val profileUrl: String = "https://instagram.com/examplebistro",
    val feedEndpointConfigured: Boolean = false,
)
