/*
 * Declares the theme's palette as top-level Compose Color constants, grouped into core brand, dark
 * theme, light theme and shared accent colors, each built from a 32-bit hex literal.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

// ---- Core Brand Colors ----
val GacTerracotta = Color(0xFFD57A42)
/**
 * Each literal reads as 0xAARRGGBB, so the leading FF makes every color here fully opaque; here E9
 * is red, 5F green and 31 blue.
 */
val GacSunsetOrange = Color(0xFFE95F31)
val GacTerracottaTint = Color(0xFFDA8957)
val GacCrimson = Color(0xFF9A1E1E)
val GacLightCrimson = Color(0xFFC52626)
val GacDarkWine = Color(0xFF611313)
/**
 * Holds the same value as GacDarkWine, but as a separate constant, so editing one leaves the other
 * unchanged.
 */
val GacDarkCrimson = Color(0xFF611313)
val GacMahogany = Color(0xFF411A0E)
val GacCharcoal = Color(0xFF100D0C)
val GacWarmBlack = Color(0xFF17100D)
val GacDeepBlack = Color(0xFF08090A)
val GacCream = Color(0xFFF4EADB)
val GacCreamLight = Color(0xFFF5E1D4)
val GacSand = Color(0xFFDCCFC0)
val GacTextMuted = Color(0xFF737373)
val GacTextDark = Color(0xFF190E09)
val GacWhite = Color(0xFFFFFFFF)

// ---- Dark Theme Elements ----
val GacDarkErrorText = Color(0xFFFCA5A5)
val GacDarkSuccess = Color(0xFF4CAF50)
val GacDarkSuccessText = Color(0xFF86EFAC)
val GacDarkSuccessContainer = Color(0xFF1B3A24)

// ---- Light Theme Colors ----
val GacLightCreamBg = Color(0xFFFFF8F0)
val GacLightBeige = Color(0xFFF3E8DC)
val GacLightBorder = Color(0xFFE8D8C8)
val GacLightEspresso = Color(0xFF291812)
val GacLightBodyBrown = Color(0xFF4A352C)
val GacLightMutedBrown = Color(0xFF806C60)
val GacLightOrange = Color(0xFFD9773F)
val GacLightBurntOrange = Color(0xFFA84F25)
val GacLightDisabledBg = Color(0xFFE3D5C8)
val GacLightErrorRed = Color(0xFFB3261E)
val GacLightErrorBg = Color(0xFFFDECEB)
val GacLightErrorOnBg = Color(0xFF7A1410)
val GacLightSuccessGreen = Color(0xFF1E6B3A)
val GacLightSuccessBg = Color(0xFFE6F4EA)
val GacLightSuccessOnBg = Color(0xFF14532D)
/**
 * Warning has only a background tone in this light group, while error and success also have
 * foreground and on-background colors.
 */
val GacLightWarningBg = Color(0xFFFDF1E8)

// ---- Shared Brand Accent ----
val FacebookBrandBlue = Color(0xFF1877F2)
