package ca.zenleren.voicebible.ui.plan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.RowScopeInstance
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.rowMeasurePolicy
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.currentCompositeKeyHash
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.materializeModifier

import ca.zenleren.voicebible.ui.components.BackControl
import ca.zenleren.voicebible.ui.components.Hairline
import ca.zenleren.voicebible.ui.components.Kicker
import ca.zenleren.voicebible.ui.theme.VbSpace
import ca.zenleren.voicebible.ui.theme.VbType
import ca.zenleren.voicebible.ui.theme.vb

/**
 * Header item for the lazy list. It holds only the back callback and shows the title row, a
 * hairline and the numbering note.
 */
internal class KathismataHeader(private val onBack: () -> Unit) : Function3<LazyItemScope, Composer?, Int, Unit> {
    override fun invoke(item: LazyItemScope, composer: Composer?, changed: Int) {
        val dirty = changed
        // A null composer throws here, so callers must always pass one.
        val effectiveComposer = composer!!
        // The body is skipped only when bit 0x01 is clear, bit 0x10 is set and the composer allows
        // skipping. Any other mix of bits re-emits the whole header.
        if ((dirty and 0x11 == 0x10 && effectiveComposer.skipping)) {
            effectiveComposer.skipToGroupEnd()
            return
        }
        // Tracing starts only while a trace is running. The matching end check at the bottom must
        // stay in step with this one.
        if (isTraceInProgress()) {
            traceEventStart(
                -260947024,
                dirty,
                -1,
                "ca.zenleren.voicebible.ui.plan.KathismataScreen.<anonymous>.<anonymous>.<anonymous> (PlanScreen.kt:381)",
            )
        }
        // The horizontal padding matches the note below, so the row and the note start at the same
        // inset.
        val modifier = Modifier.fillMaxWidth().padding(horizontal = VbSpace.screenH, vertical = VbSpace.s)

        // The row holds the back control, a spacer and a weighted title column. Every marker
        // opened inside it is closed before the hairline.
        run {
            val rowComposer = effectiveComposer
            sourceInformationMarkerStart(rowComposer, 693286680, "CC(Row)P(2,1,3)99@5124L58,100@5187L130:Row.kt#2w3rfo")
            // Vertical centring keeps the back control level with the two-line title column.
            val measurePolicy = rowMeasurePolicy(Arrangement.Start, Alignment.CenterVertically, rowComposer, 48)
            sourceInformationMarkerStart(rowComposer, -1323940314, "CC(Layout)P(!1,2)79@3206L23,82@3357L359:Layout.kt#80mrfh")
            val compositeKeyHash = currentCompositeKeyHash(rowComposer, 0)
            val localMap = rowComposer.currentCompositionLocalMap
            val materialized = rowComposer.materializeModifier(modifier)
            val constructor = ComposeUiNode.Constructor
            sourceInformationMarkerStart(rowComposer, -692256719, "CC(ReusableComposeNode)P(1,2)355@14017L9:Composables.kt#9igjgp")
            // Nodes can only be created or reused under an applier. Without one, this fails at
            // once instead of emitting into the wrong tree.
            if ((rowComposer.applier is Applier<*>) == false) {
                invalidApplier()
            }
            rowComposer.startReusableNode()
            // A node is created on first insertion. On recomposition the existing node is reused
            // and only its properties are updated below.
            if (rowComposer.inserting) {
                rowComposer.createNode(constructor)
            } else {
                rowComposer.useNode()
            }
            val rowUpdater = Updater<ComposeUiNode>(rowComposer)
            rowUpdater.set(measurePolicy, ComposeUiNode.SetMeasurePolicy)
            rowUpdater.set(localMap, ComposeUiNode.SetResolvedCompositionLocals)
            val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
            // The key hash is pushed to the node only when inserting or when it differs from the
            // remembered value. This avoids a write on every recomposition.
            if ((rowComposer.inserting || rowComposer.rememberedValue() != compositeKeyHash)) {
                rowComposer.updateRememberedValue(compositeKeyHash)
                rowComposer.apply(compositeKeyHash, setCompositeKeyHash)
            }
            rowUpdater.set(materialized, ComposeUiNode.SetModifier)
            sourceInformationMarkerStart(rowComposer, -407735110, "C101@5232L9:Row.kt#2w3rfo")
            val rowScope: RowScope = RowScopeInstance
            BackControl((onBack), null, effectiveComposer, 0, 2)
            Spacer(modifier = Modifier.width(VbSpace.s), effectiveComposer, 0)
            // Title column takes the remaining row width
            val weightModifier = with(rowScope) { Modifier.weight(1f) }
            sourceInformationMarkerStart(rowComposer, -483455358, "CC(Column)P(2,3,1)87@4442L61,88@4508L133:Column.kt#2w3rfo")
            val measurePolicy2 = columnMeasurePolicy(Arrangement.Top, Alignment.Start, rowComposer, 0)
            sourceInformationMarkerStart(rowComposer, -1323940314, "CC(Layout)P(!1,2)79@3206L23,82@3357L359:Layout.kt#80mrfh")
            val compositeKeyHash2 = currentCompositeKeyHash(rowComposer, 0)
            val localMap2 = rowComposer.currentCompositionLocalMap
            // The weight modifier comes from the row scope, so this column must stay a direct
            // child of the row.
            val materialized2 = rowComposer.materializeModifier(weightModifier)
            val constructor2 = ComposeUiNode.Constructor
            sourceInformationMarkerStart(rowComposer, -692256719, "CC(ReusableComposeNode)P(1,2)355@14017L9:Composables.kt#9igjgp")
            if ((rowComposer.applier is Applier<*>) == false) {
                invalidApplier()
            }
            rowComposer.startReusableNode()
            if (rowComposer.inserting) {
                rowComposer.createNode(constructor2)
            } else {
                rowComposer.useNode()
            }
            val columnUpdater = Updater<ComposeUiNode>(rowComposer)
            columnUpdater.set(measurePolicy2, ComposeUiNode.SetMeasurePolicy)
            columnUpdater.set(localMap2, ComposeUiNode.SetResolvedCompositionLocals)
            val setCompositeKeyHash2 = ComposeUiNode.SetCompositeKeyHash
            if ((rowComposer.inserting || rowComposer.rememberedValue() != compositeKeyHash2)) {
                rowComposer.updateRememberedValue(compositeKeyHash2)
                rowComposer.apply(compositeKeyHash2, setCompositeKeyHash2)
            }
            columnUpdater.set(materialized2, ComposeUiNode.SetModifier)
            sourceInformationMarkerStart(rowComposer, -384672921, "C89@4556L9:Column.kt#2w3rfo")
            val columnScope: ColumnScope = ColumnScopeInstance
            Kicker("the whole psalter in twenty", 0L, null, effectiveComposer, 6, 6)
            Text(
                "Kathismata",
                modifier = null,
                color = effectiveComposer.vb.ink,
                fontSize = 0L,
                fontStyle = null,
                fontWeight = null,
                fontFamily = null,
                letterSpacing = 0L,
                textDecoration = null,
                textAlign = null,
                lineHeight = 0L,
                overflow = 0,
                softWrap = false,
                maxLines = 0,
                minLines = 0,
                onTextLayout = null,
                style = VbType.titleHeader,
                effectiveComposer,
                6,
                0,
                65530,
            )
            // Markers close in reverse order of opening. This covers the column content, the
            // column node and its three outer markers, then the same for the row. Each start needs
            // exactly one end.
            sourceInformationMarkerEnd(rowComposer)
            rowComposer.endNode()
            sourceInformationMarkerEnd(rowComposer)
            sourceInformationMarkerEnd(rowComposer)
            sourceInformationMarkerEnd(rowComposer)
            sourceInformationMarkerEnd(rowComposer)
            rowComposer.endNode()
            sourceInformationMarkerEnd(rowComposer)
            sourceInformationMarkerEnd(rowComposer)
            sourceInformationMarkerEnd(rowComposer)
        }
        // It is emitted after the row node ends, so the hairline is a sibling of the row and not a
        // child.
        Hairline(null, 0L, effectiveComposer, 0, 3)
        // Explains the two numbering schemes so that readers are not confused by the Septuagint
        // labels on each row.
        Text(
            text =
                "Service books number the psalms as the Septuagint does; the text here is the KJV, which follows the Hebrew. Both are shown, so the psalm you open is the psalm you meant.",
            modifier =
                Modifier.padding(horizontal = VbSpace.screenH, vertical = VbSpace.s),
            color = effectiveComposer.vb.dim,
            fontSize = 0L,
            fontStyle = null,
            fontWeight = null,
            fontFamily = null,
            letterSpacing = 0L,
            textDecoration = null,
            textAlign = null,
            lineHeight = 0L,
            overflow = 0,
            softWrap = false,
            maxLines = 0,
            minLines = 0,
            onTextLayout = null,
            style = VbType.helperItalic,
            effectiveComposer,
            0,
            0,
            65528,
        )
        // Closes the trace started at the top under the same condition.
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
