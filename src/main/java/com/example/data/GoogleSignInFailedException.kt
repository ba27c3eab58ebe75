/*
 * Sign-in failure exception, mapped by the classifier to a verification-failure message.
 */
package com.example.data

class GoogleSignInFailedException(message: String, cause: Throwable? = null) :
    Exception(message, cause)
