package ca.zenleren.voicebible.ui.plan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.currentCompositeKeyHash
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode

import ca.zenleren.voicebible.data.plan.PlanRepository
import ca.zenleren.voicebible.ui.components.ListRow
import ca.zenleren.voicebible.ui.theme.VbSpace

/**
 * Content for each kathisma row. A row is marked as today when its number is in todayNumbers.
 */
class KathismataItem(private val items: List<PlanRepository.Kathisma>, private val todayNumbers: List<Int>, private val onKathisma: (PlanRepository.Kathisma) -> Unit) : Function4<LazyItemScope, Int, Composer?, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer?, changed: Int) {
        var dirty = changed
        // A null composer throws here.
        val effectiveComposer = composer!!
        sourceInformation(effectiveComposer, "C178@8826L22:LazyDsl.kt#428nma")
        // When the caller did not say whether scope changed, the composer is asked. The result is
        // recorded as 4 for changed or 2 for the same.
        if ((changed and 6 == 0)) {
            dirty = dirty or (if (effectiveComposer.changed(scope)) 4 else 2)
        }
        // The same applies for index in the next bit field: 32 for changed, 16 for the same.
        if ((changed and 0x30 == 0)) {
            dirty = dirty or (if (effectiveComposer.changed(index)) 32 else 16)
        }
        // The row is re-emitted unless both parameters are known to be unchanged and the force bit
        // is clear.
        if (effectiveComposer.shouldExecute((dirty and 0x93 != 146), dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            // The index comes from the list's item count. A mismatched list throws here.
            val k = items.get(index)
            // This group is paired with the endReplaceGroup after the column closes, so it must
            // not be skipped on any path.
            effectiveComposer.startReplaceGroup(881811282)
            run {
                val modifier = Modifier.padding(horizontal = VbSpace.screenH)
                val columnComposer = effectiveComposer
                sourceInformationMarkerStart(columnComposer, -483455358, "CC(Column)P(2,3,1)87@4442L61,88@4508L133:Column.kt#2w3rfo")
                val measurePolicy = columnMeasurePolicy(Arrangement.Top, Alignment.Start, columnComposer, 0)
                sourceInformationMarkerStart(columnComposer, -1323940314, "CC(Layout)P(!1,2)79@3206L23,82@3357L359:Layout.kt#80mrfh")
                val compositeKeyHash = currentCompositeKeyHash(columnComposer, 0)
                val localMap = columnComposer.currentCompositionLocalMap
                val materialized = columnComposer.materializeModifier(modifier)
                val constructor = ComposeUiNode.Constructor
                sourceInformationMarkerStart(columnComposer, -692256719, "CC(ReusableComposeNode)P(1,2)355@14017L9:Composables.kt#9igjgp")
                if ((columnComposer.applier is Applier<*>) == false) {
                    invalidApplier()
                }
                columnComposer.startReusableNode()
                if (columnComposer.inserting) {
                    columnComposer.createNode(constructor)
                } else {
                    columnComposer.useNode()
                }
                val columnUpdater = Updater<ComposeUiNode>(columnComposer)
                columnUpdater.set(measurePolicy, ComposeUiNode.SetMeasurePolicy)
                columnUpdater.set(localMap, ComposeUiNode.SetResolvedCompositionLocals)
                val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
                if ((columnComposer.inserting || columnComposer.rememberedValue() != compositeKeyHash)) {
                    columnComposer.updateRememberedValue(compositeKeyHash)
                    columnComposer.apply(compositeKeyHash, setCompositeKeyHash)
                }
                columnUpdater.set(materialized, ComposeUiNode.SetModifier)
                sourceInformationMarkerStart(columnComposer, -384672921, "C89@4556L9:Column.kt#2w3rfo")
                val columnScope: ColumnScope = ColumnScopeInstance
                val label = k.label
                // With psalmLabel "A" and lxxLabel "B", this gives "A  ·  Septuagint B".
                val psalms = k.psalmLabel + "  \u00b7  Septuagint " + k.lxxLabel
                // The badge is empty on non-today rows. Duplicate numbers in todayNumbers change
                // nothing.
                val badge = if ((todayNumbers.contains(k.n))) "TODAY" else ""
                val isToday = todayNumbers.contains(k.n)
                // Reuse the click handler while the callback and the kathisma stay the same
                effectiveComposer.startReplaceGroup(-1633490746)
                // Non-short-circuit or is used so both checks always run. Each one reads and
                // updates its own remembered slot, and skipping one would shift later slots.
                val invalid = effectiveComposer.changed(onKathisma) or effectiveComposer.changedInstance(k)
                var onClick = effectiveComposer.rememberedValue()
                // Composer.Empty marks the first composition, when no handler has been stored yet.
                if (invalid || onClick === Composer.Empty) {
                    onClick = KathismaClickAction(onKathisma, k)
                    effectiveComposer.updateRememberedValue(onClick)
                }
                @Suppress("UNCHECKED_CAST")
                val clickAction = onClick as () -> Unit
                effectiveComposer.endReplaceGroup()
                ListRow(
                    label,
                    null,
                    psalms,
                    badge,
                    isToday,
                    clickAction,
                    effectiveComposer,
                    0,
                    2,
                )
                // These closes balance the four markers and the node opened for this column, in
                // reverse order.
                sourceInformationMarkerEnd(columnComposer)
                columnComposer.endNode()
                sourceInformationMarkerEnd(columnComposer)
                sourceInformationMarkerEnd(columnComposer)
                sourceInformationMarkerEnd(columnComposer)
            }
            effectiveComposer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        // Skipping is reached only when both parameters are unchanged and the composer allows it.
        effectiveComposer.skipToGroupEnd()
    }
}
