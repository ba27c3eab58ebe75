/*
 * Exception that carries a cart validation result along with its message.
 */
package com.example.data

import com.example.model.CartValidationResult

class CartValidationException(
    val validationResult: CartValidationResult,
    message: String
) : IllegalStateException(message)
