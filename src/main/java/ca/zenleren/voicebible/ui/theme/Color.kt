package ca.zenleren.voicebible.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * The two palettes as ARGB constants. Screens read the active one through [vb]
 * (Theme.kt), so switching the register swaps the whole app at once.
 */

// ── Warm (dark) ───────────────────────────────────────────────────────────────
val VbDarkColors = VbColors(
    Color(0xFF161514),
    Color(0xFF1D1C1A),
    Color(0xFFEFECE6),
    Color(0x94EFECE6),
    Color(0x26EFECE6),
    Color(0x24EFECE6),
    Color(0xFFE1AD66),
    Color(0xFFFACB8D),
    Color(0xFFC8402F),
    true,
)

// ── Muted Light ───────────────────────────────────────────────────────────────
val VbLightColors = VbColors(
    Color(0xFFE9DAB9),
    Color(0xFFF1E6CC),
    Color(0xFF241B10),
    Color(0xB3241B10),
    Color(0x24241B10),
    Color(0x33403018),
    Color(0xFF9C6B1F),
    Color(0xFF7A4E0E),
    Color(0xFF8E2A1C),
    false,
)

/**
 * Read when no VoiceBibleTheme is above, so such callers get the dark palette with no accent.
 */
val LocalVbColors = staticCompositionLocalOf { VbDarkColors }
