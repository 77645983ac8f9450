package ca.zenleren.voicebible.ui.theme

/**
 * The user's decoration choices.
 *
 *  — accent: the accent family (one of [ACCENTS]).
 *  — texture + candle are independent addables; both default ON and the user
 *    may flip either freely.
 */
data class VbDecor(
    val accent: String = ACCENT_GOLD,   // "gold" | "crimson" | "sepia"
    val texture: Boolean = true,
    val candle: Boolean = true
) {
    companion object {
        const val ACCENT_GOLD = "gold"
        const val ACCENT_CRIMSON = "crimson"
        const val ACCENT_SEPIA = "sepia"
        /**
         * The constructor does not check accent against this list.
         */
        val ACCENTS = listOf(ACCENT_GOLD, ACCENT_CRIMSON, ACCENT_SEPIA)
    }
}
