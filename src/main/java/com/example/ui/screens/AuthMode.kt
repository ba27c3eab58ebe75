/*
 * Enumerates three authentication modes; declaration order fixes each constant's ordinal.
 */
package com.example.ui.screens

enum class AuthMode {
    LOGIN,
    REGISTER,
    FORGOT
}
