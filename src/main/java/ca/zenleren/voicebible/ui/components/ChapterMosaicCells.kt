package ca.zenleren.voicebible.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Chapter-presence mosaic: cells in order, laid out in a grid that fills the
 * available width. The number of columns follows from the row width and
 * [minCell]; each cell has the fixed [height], and the canvas height is
 * computed from the number of rows. BoxWithConstraints sizes the grid to the
 * real row width; states empty renders nothing.
 */
@Composable
internal fun BoxWithConstraintsScope.ChapterMosaicCells(
    states: List<Int>,
    minCell: Float,
    height: Float,
    goldFill: Color,
    goldWashFill: Color,
    faintFill: Color,
) {
    if (states.isEmpty()) return
    val gap = 1.5f
    val rowGap = 2f
    // Example: 100 dp wide, minCell 10 and gap 1.5 give 101.5 / 11.5 = 8 columns.
    val colsFit = ((maxWidth.value + gap) / (minCell + gap)).toInt().coerceAtLeast(1)
    // Never more columns than cells, so a short list spreads its cells across the row.
    val cols = minOf(states.size, colsFit)
    // Ceiling division: 10 cells in 8 columns need 2 rows.
    val rows = (states.size + cols - 1) / cols
    // There are rows - 1 row gaps, so none is added below the last row.
    val canvasHeight = (height * rows + rowGap * (rows - 1)).dp

    Canvas(modifier = Modifier.fillMaxWidth().height(canvasHeight)) {
        val g = gap.dp.toPx()
        val rg = rowGap.dp.toPx()
        val h = height.dp.toPx()
        // The 0.5 px floor keeps cells drawable when gaps take up the whole width.
        val w = ((size.width - g * (cols - 1)) / cols).coerceAtLeast(0.5f)
        states.forEachIndexed { i, state ->
            val row = i / cols
            val col = i % cols
            drawRect(
                color = when (state) {
                    // 2 draws full gold, 1 the wash, and any other value the faint fill.
                    2 -> goldFill
                    1 -> goldWashFill
                    else -> faintFill
                },
                topLeft = Offset(col * (w + g), row * (h + rg)),
                size = Size(w, h),
            )
        }
    }
}
