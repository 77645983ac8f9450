package ca.zenleren.voicebible.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Raw primitive ramps — lookup only: they feed the semantic color slots and
 * are not meant to be consumed directly by a surface.
 */
object VbRamp {
    // Accent primitive ramp (warm gold-brown).

    val accent900 = Color(0xFF3A270D)
    /**
     * Each ramp runs from darkest (900) to palest (100). accent400 is the RGB that the translucent
     * gold tokens in VbColors reuse with added alpha.
     */
    val accent800 = Color(0xFF5A3B0A)
    val accent700 = Color(0xFF7D5411)
    val accent600 = Color(0xFFA06F24)
    val accent500 = Color(0xFFC28D41)
    val accent400 = Color(0xFFE1AD66)
    val accent300 = Color(0xFFFACB8D)
    val accent200 = Color(0xFFFFE3BF)
    val accent100 = Color(0xFFFFF3E4)

    // Warm neutral ramp.

    val neutral900 = Color(0xFF2D2B2B)
    val neutral800 = Color(0xFF444141)
    val neutral700 = Color(0xFF605D5D)
    val neutral600 = Color(0xFF7D7979)
    val neutral500 = Color(0xFF9B9797)
    val neutral400 = Color(0xFFBAB6B6)
    val neutral300 = Color(0xFFD7D3D3)
    val neutral200 = Color(0xFFEAE7E7)
    val neutral100 = Color(0xFFF8F4F4)
}
