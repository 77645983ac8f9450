package ca.zenleren.voicebible.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * The semantic color slots. Each palette mode supplies its own set; read colors
 * through these slots rather than hard-coding them in a composable.
 */
data class VbColors(
    val pg: Color,
    val panel: Color,
    val ink: Color,
    val dim: Color,
    val faint: Color,
    val line: Color,
    val gold: Color,
    val goldSoft: Color,
    val redInk: Color,
    val isDark: Boolean
) {
    // Mode-invariant tokens, also reachable through an instance.
    val OnGold: Color get() = VbColors.OnGold
    /**
     * These getters are not constructor fields, so copy() and equals() ignore them, and every
     * palette returns the same values.
     */
    val GoldWash: Color get() = VbColors.GoldWash
    val GoldWashActive: Color get() = VbColors.GoldWashActive
    val GoldTint: Color get() = VbColors.GoldTint

    companion object {
        // The recording mark: a fixed carmine, not user-themed.
        val PauseMark = Color(0xFFC8402F)
        /**
         * Same value as PauseMark, so recoloring PauseMark recolors the record dot too.
         */
        val RecordDot = PauseMark
        /** The pause mark at about 15% alpha. */
        val PauseMarkHalo = Color(0x26C8402F)

        // Button caption on gold fills: warm near-black.
        val OnGold = Color(0xFF191713)
        // The gold accent at rising alphas.
        val GoldWash = Color(0x12E1AD66)
        /**
         * All share accent400's RGB and differ only in alpha: Wash about 7%, GhostNumeral 13%,
         * Tint 14%, WashActive 18%, TapGlow 22%.
         */
        val GoldTint = Color(0x24E1AD66)
        val GoldWashActive = Color(0x2EE1AD66)
        val GhostNumeral = Color(0x21E1AD66)
        val TapGlow = Color(0x38E1AD66)
    }
}
