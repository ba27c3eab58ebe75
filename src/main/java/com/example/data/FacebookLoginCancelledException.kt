package com.example.data

/**
 * The user closed the Facebook login without granting access.
 */
class FacebookLoginCancelledException : Exception()
