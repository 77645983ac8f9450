/*
 * Holds the app's three shared corner shapes: a 2dp chip, a 4dp default and a fully round one.
 */
package ca.zenleren.voicebible.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/** Radius scale: three sizes. 50% = fully round. */
object VbRadius {
    val chip = RoundedCornerShape(2.dp)
    val default = RoundedCornerShape(4.dp)
    /**
     * Fifty percent of the shorter side turns a square into a circle and a wider box into a pill.
     */
    val round = RoundedCornerShape(percent = 50)
}
