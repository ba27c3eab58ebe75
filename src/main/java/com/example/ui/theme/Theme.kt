/*
 * Picks one of two fixed color sets from the theme mode and the device's dark setting. It provides
 * that set to composables through a static composition local and builds a Material 3 color scheme
 * from some of its roles, so Material components and GacTheme.colors follow the same choice.
 * GacTheme.colors only reflects that choice inside MyApplicationTheme. Outside it, the read gets
 * the local's default, the light set.
 */
package com.example.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import com.example.model.AppThemeMode

/** The app's own color roles, read through GacTheme.colors. */
@Immutable
data class GacExtendedColors(
    val isDark: Boolean,
    val background: Color,
    val surface: Color,
    val surfaceSecondary: Color,
    val surfaceNested: Color,
    val border: Color,
    val divider: Color,
    val textPrimary: Color,
    val textBody: Color,
    val textSecondary: Color,
    val textMuted: Color,
    val accent: Color,
    val accentText: Color,
    val accentStrong: Color,
    val accentOnColor: Color,
    val ctaPrimary: Color,
    val onCtaPrimary: Color,
    val onCta: Color,
    val ctaDisabled: Color,
    val onCtaDisabled: Color,
    val error: Color,
    val errorContainer: Color,
    val onErrorContainer: Color,
    val errorText: Color,
    val success: Color,
    val successText: Color,
    val warning: Color,
    val statusActiveContainer: Color,
    val statusActiveText: Color,
    val photoScrim: Color,
    val navIndicator: Color
)

/**
 * Several roles share one named color: surfaceSecondary, border, divider and navIndicator are all
 * GacMahogany, and accentStrong and warning are both GacSunsetOrange. Changing that color's value
 * moves every role that uses it.
 */
val DarkGacColors = GacExtendedColors(
    isDark = true,
    background = GacCharcoal,
    surface = GacWarmBlack,
    surfaceSecondary = GacMahogany,
    surfaceNested = GacDeepBlack,
    border = GacMahogany,
    divider = GacMahogany,
    textPrimary = GacCream,
    textBody = GacCreamLight,
    textSecondary = GacSand,
    textMuted = GacTextMuted,
    accent = GacTerracotta,
    accentText = GacTerracottaTint,
    accentStrong = GacSunsetOrange,
    accentOnColor = GacWhite,
    ctaPrimary = GacCrimson,
    onCtaPrimary = GacWhite,
    onCta = GacWhite,
    ctaDisabled = GacDarkCrimson,
    onCtaDisabled = GacTextMuted,
    error = GacLightCrimson,
    errorContainer = GacDarkWine,
    onErrorContainer = GacDarkErrorText,
    errorText = GacDarkErrorText,
    success = GacDarkSuccess,
    successText = GacDarkSuccessText,
    warning = GacSunsetOrange,
    statusActiveContainer = GacDarkSuccessContainer,
    statusActiveText = GacDarkSuccessText,
    photoScrim = GacDeepBlack,
    navIndicator = GacMahogany
)

/**
 * Here surfaceSecondary and surfaceNested match, border and divider match, and accentText,
 * accentStrong and warning are all GacLightBurntOrange. textMuted, accentOnColor, onCtaPrimary and
 * onCta use the same colors as the dark set.
 */
val LightGacColors = GacExtendedColors(
    isDark = false,
    background = GacLightCreamBg,
    surface = GacWhite,
    surfaceSecondary = GacLightBeige,
    surfaceNested = GacLightBeige,
    border = GacLightBorder,
    divider = GacLightBorder,
    textPrimary = GacLightEspresso,
    textBody = GacLightBodyBrown,
    textSecondary = GacLightMutedBrown,
    textMuted = GacTextMuted,
    accent = GacLightOrange,
    accentText = GacLightBurntOrange,
    accentStrong = GacLightBurntOrange,
    accentOnColor = GacWhite,
    ctaPrimary = GacLightCrimson,
    onCtaPrimary = GacWhite,
    onCta = GacWhite,
    ctaDisabled = GacLightDisabledBg,
    onCtaDisabled = GacLightMutedBrown,
    error = GacLightErrorRed,
    errorContainer = GacLightErrorBg,
    onErrorContainer = GacLightErrorOnBg,
    errorText = GacLightErrorRed,
    success = GacLightSuccessGreen,
    successText = GacLightSuccessGreen,
    warning = GacLightBurntOrange,
    statusActiveContainer = GacLightSuccessBg,
    statusActiveText = GacLightSuccessOnBg,
    photoScrim = GacTextDark,
    navIndicator = GacLightWarningBg
)

/**
 * A static local does not track individual readers: providing a different set recomposes
 * everything inside the provider. LightGacColors is what a read gets when no provider encloses it.
 */
private val LocalGacColors = staticCompositionLocalOf { LightGacColors }

object GacTheme {
    val colors: GacExtendedColors
        @Composable
        @ReadOnlyComposable
        get() = LocalGacColors.current
}

/**
 * systemInDarkTheme is the device setting; themeMode decides whether it is followed.
 */
@Composable
fun MyApplicationTheme(
    themeMode: AppThemeMode = AppThemeMode.DEFAULT,
    systemInDarkTheme: Boolean,
    content: @Composable () -> Unit
) {
    // AppThemeMode.isDarkTheme decides whether the device setting is followed; a change of either
    // argument recomposes this function and re-picks the set.
    val colors = if (themeMode.isDarkTheme(systemInDarkTheme)) DarkGacColors else LightGacColors
    // Branching on colors.isDark keeps the Material base scheme tied to the chosen set rather than
    // deciding a second time.
    val colorScheme = if (colors.isDark) {
        // Only primary, background, surface, their on-colors and the error roles are mapped. Every
        // other Material role keeps darkColorScheme's default, so components drawing on those
        // roles do not show the Gac colors.
        darkColorScheme(
            primary = colors.accent, onPrimary = colors.accentOnColor,
            background = colors.background, onBackground = colors.textPrimary,
            surface = colors.surface, onSurface = colors.textPrimary,
            error = colors.error, errorContainer = colors.errorContainer, onErrorContainer = colors.onErrorContainer
        )
    } else {
        // The same mapping on the light base, so switching sets changes the same Material roles.
        lightColorScheme(
            primary = colors.accent, onPrimary = colors.accentOnColor,
            background = colors.background, onBackground = colors.textPrimary,
            surface = colors.surface, onSurface = colors.textPrimary,
            error = colors.error, errorContainer = colors.errorContainer, onErrorContainer = colors.onErrorContainer
        )
    }
    // Providing the colors outside MaterialTheme lets content read GacTheme.colors and
    // MaterialTheme.colorScheme from one choice.
    CompositionLocalProvider(LocalGacColors provides colors) {
        MaterialTheme(colorScheme = colorScheme, content = content)
    }
}
