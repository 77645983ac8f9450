package ca.zenleren.voicebible.ui.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import ca.zenleren.voicebible.ui.components.Kicker
import ca.zenleren.voicebible.ui.components.PrimaryButton
import ca.zenleren.voicebible.ui.theme.VbSize
import ca.zenleren.voicebible.ui.theme.VbSpace

internal class HomeScreenContentItem(
    private val state: LibraryViewModel.State,
    private val onFirstHour: (LibraryViewModel.PlanEntry) -> Unit,
    private val onMemory: () -> Unit,
    private val onPlan: () -> Unit,
    private val onQuickStart: (Int) -> Unit,
    private val onContinue: () -> Unit,
) {

    @Composable
    fun LazyItemScope.invoke() {
        Column(
            modifier = Modifier.padding(horizontal = VbSpace.screenH, vertical = VbSpace.m),
            verticalArrangement = Arrangement.spacedBy(VbSpace.s),
        )
        {
            Kicker("quick start · how long do you have?")
            Row(
                horizontalArrangement = Arrangement.spacedBy(VbSpace.xs),
                verticalAlignment = Alignment.Top,
            ) {
                // Each square has weight 1, so the four split the row width equally; the number
                // shown matches the one passed to onQuickStart.
                QuickSquare(
                    1,
                    Modifier
                        .weight(1f)
                ) { onQuickStart(1) }
                QuickSquare(
                    3,
                    Modifier
                        .weight(1f)
                ) { onQuickStart(3) }
                QuickSquare(
                    5,
                    Modifier
                        .weight(1f)
                ) { onQuickStart(5) }
                QuickSquare(
                    10,
                    Modifier
                        .weight(1f)
                ) { onQuickStart(10) }
            }
            // The card shows only while fewer entries are done than exist; once firstHourDone
            // reaches firstHour.size, for example 4 of 4, it is hidden.
            if (state.firstHourDone < state.firstHour.size) {
                FirstHourCard(state, onFirstHour)
            }
            // The continue button appears only when a cursor exists; with no cursor nothing is
            // drawn.
            state.cursor?.let { c ->
                PrimaryButton(
                    label = "continue · ${c.book} ${c.chapter}:${c.verse}",
                    subLabel = "where you left off",
                    onClick = onContinue,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // A count of zero or below hides this button.
            if (state.memoryDue > 0) {
                PrimaryButton(
                    label = "${state.memoryDue} to say from memory",
                    subLabel = "your own voice is the teacher",
                    onClick = onMemory,
                    height = VbSize.chapterDoneButton,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // The today row is hidden when todayKathisma is empty.
            if (state.todayKathisma.isNotEmpty()) {
                TodayRow(state, onPlan)
            }
        }
    }
}
