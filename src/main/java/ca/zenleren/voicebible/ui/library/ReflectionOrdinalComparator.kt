/*
 * Orders reflection rows by their ordinal, ascending, so sorting puts lower ordinals first.
 */
package ca.zenleren.voicebible.ui.library

import ca.zenleren.voicebible.data.db.ReflectionRow

class ReflectionOrdinalComparator() : Comparator<ReflectionRow> {
    override fun compare(
        o1: ReflectionRow,
        o2: ReflectionRow,
    ): Int = compareValues(o1.ordinal, o2.ordinal)
}
