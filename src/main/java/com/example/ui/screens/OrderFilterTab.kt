/*
 * Defines three order filter tabs, whose ordinals follow declaration order.
 */
package com.example.ui.screens

enum class OrderFilterTab { ACTIVE, COMPLETED, CANCELLED }
