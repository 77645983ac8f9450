package ca.zenleren.voicebible.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/** Non-color decor for the active theme. */
val LocalVbDecor = staticCompositionLocalOf { VbDecor() }

/** Swaps gold/goldSoft for the named accent; any other accent keeps the palette as is. */
private fun VbColors.withAccent(accent: String?): VbColors = when (accent) {
    VbDecor.ACCENT_CRIMSON -> if (isDark) {
        // Each accent has a separate pair per register. Null or an unlisted name falls through to
        // the unchanged palette.
        copy(gold = Color(0xFFD96A50), goldSoft = Color(0xFFEF9B85))
    } else {
        copy(gold = Color(0xFF96301D), goldSoft = Color(0xFF7A2312))
    }
    VbDecor.ACCENT_SEPIA -> if (isDark) {
        copy(gold = Color(0xFFC0A484), goldSoft = Color(0xFFDCC3A6))
    } else {
        copy(gold = Color(0xFF7C5B36), goldSoft = Color(0xFF60441F))
    }
    else -> this
}

/**
 * The VoiceBible theme root. Provides the active [VbColors] and [VbDecor] and
 * re-exposes the colors through Material 3's `colorScheme` so untouched M3 widgets
 * still read correctly.
 *
 * [darkTheme] — dark vs. light. [useSystemDarkTheme] — when true, the register
 * follows the system night mode instead (overrides [darkTheme]).
 */
@Composable
fun VoiceBibleTheme(
    darkTheme: Boolean = true,
    useSystemDarkTheme: Boolean = false,
    decor: VbDecor = VbDecor(),
    content: @Composable () -> Unit,
) {
    // When useSystemDarkTheme is true, darkTheme is ignored entirely.
    val isDark = if (useSystemDarkTheme) isSystemInDarkTheme() else darkTheme
    // The register is picked before the accent, because withAccent reads the palette's own isDark
    // flag to choose its pair.
    val colors = (if (isDark) VbDarkColors else VbLightColors).withAccent(decor.accent)

    val scheme =
        if (isDark) {
            // Both branches map the same slots. They differ only in the Material defaults for
            // slots not set here. onGold and pauseMark are shared across registers and accents.
            darkColorScheme(
                primary = colors.gold,
                onPrimary = VbColors.OnGold,
                secondary = colors.goldSoft,
                onSecondary = VbColors.OnGold,
                background = colors.pg,
                onBackground = colors.ink,
                surface = colors.panel,
                onSurface = colors.ink,
                surfaceVariant = colors.panel,
                onSurfaceVariant = colors.dim,
                error = VbColors.PauseMark,
                outline = colors.line,
            )
        } else {
            lightColorScheme(
                primary = colors.gold,
                onPrimary = VbColors.OnGold,
                secondary = colors.goldSoft,
                onSecondary = VbColors.OnGold,
                background = colors.pg,
                onBackground = colors.ink,
                surface = colors.panel,
                onSurface = colors.ink,
                surfaceVariant = colors.panel,
                onSurfaceVariant = colors.dim,
                error = VbColors.PauseMark,
                outline = colors.line,
            )
        }

    // Provided outside MaterialTheme so that content sees both the palette and the decor,
    // alongside the Material scheme.
    CompositionLocalProvider(
        LocalVbColors provides colors,
        LocalVbDecor provides decor,
    ) {
        // Only four type slots are overridden, and every other slot keeps the Material 3 default.
        // bodyLarge and bodyMedium share one style.
        MaterialTheme(
            colorScheme = scheme,
            typography = Typography(
                titleLarge = VbType.title,
                bodyLarge = VbType.body,
                bodyMedium = VbType.body,
                labelLarge = VbType.button,
            ),
            content = content,
        )
    }
}

/** The active VoiceBible color palette. Use this for theme-aware colors. */
val vb: VbColors
    /**
     * Resolves at the call site, so it only works inside composition.
     */
    @Composable get() = LocalVbColors.current
