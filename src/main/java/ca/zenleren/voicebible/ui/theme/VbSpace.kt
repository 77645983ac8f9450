package ca.zenleren.voicebible.ui.theme

import androidx.compose.ui.unit.dp

/** Spacing scale. Padding/margin/gap should come from these, not ad-hoc dp. */
object VbSpace {
    /**
     * The scale is multiples of this unit: xs 2×, s 3×, m 4×, l 6×, xl 8×.
     */
    val xxs = 4.6f.dp   // base unit
    val xs = 9.2f.dp
    val s = 13.8f.dp
    val m = 18.4f.dp
    val l = 27.6f.dp
    val xl = 36.8f.dp

    // Horizontal screen gutters.
    val screenH = 20.dp
    val screenHWide = 22.dp
}
