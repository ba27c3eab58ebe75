package com.example.data

/**
 * The Facebook app id or client token setting is blank, so Facebook Login cannot start.
 */
class FacebookNotConfiguredException(message: String) : Exception(message)
