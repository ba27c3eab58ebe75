package com.example.data

/**
 * The Facebook SDK reported an error; its message, when present, is shown to the user.
 */
class FacebookLoginFailedException(message: String?, cause: Throwable? = null) : Exception(message, cause)
