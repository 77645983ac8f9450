/*
 * Holds the plan screen's fixed lazy-list rows as ready-made composable lambdas: four section
 * headers and a closing note about the reading cycle. Each header stacks a medium gap, a kicker
 * label, an extra-small gap and a hairline, so it reads as a labelled divider above the rows of
 * its section. The note has a medium gap above its text and no hairline, which marks the end of
 * the list rather than the start of a section. The object keeps no state and needs no call order;
 * each lambda draws only fixed strings and spacing values.
 */
package ca.zenleren.voicebible.ui.plan

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ca.zenleren.voicebible.ui.components.Hairline
import ca.zenleren.voicebible.ui.components.Kicker
import ca.zenleren.voicebible.ui.theme.VbSpace
import ca.zenleren.voicebible.ui.theme.VbType
import ca.zenleren.voicebible.ui.theme.vb

// Fixed list items of the plan screen: section headers and the closing note.
internal object PlanFixedItems {
	/**
	 * Each value is built once when the object initializes, so every use passes the same lambda
	 * instance. The LazyItemScope receiver limits these to item content in a lazy list. All four
	 * headers share one layout (medium gap, kicker, small gap, hairline), so keep them in step.
	 */
	val psalterHeader: @Composable LazyItemScope.() -> Unit = {
		Spacer(modifier = Modifier.height(VbSpace.m))
		Kicker(text = "the psalter")
		Spacer(modifier = Modifier.height(VbSpace.xs))
		Hairline()
	}
	/**
	 * Differs from psalterHeader only in its kicker text, so a layout change made to one header
	 * must be copied to all four.
	 */
	val supplementaryHeader: @Composable LazyItemScope.() -> Unit = {
		Spacer(modifier = Modifier.height(VbSpace.m))
		Kicker(text = "supplementary")
		Spacer(modifier = Modifier.height(VbSpace.xs))
		Hairline()
	}
	val gospelHeader: @Composable LazyItemScope.() -> Unit = {
		Spacer(modifier = Modifier.height(VbSpace.m))
		Kicker(text = "the gospel")
		Spacer(modifier = Modifier.height(VbSpace.xs))
		Hairline()
	}
	/**
	 * The kicker label is the only part that tells the four headers apart on screen.
	 */
	val epistlesHeader: @Composable LazyItemScope.() -> Unit = {
		Spacer(modifier = Modifier.height(VbSpace.m))
		Kicker(text = "the epistles")
		Spacer(modifier = Modifier.height(VbSpace.xs))
		Hairline()
	}
	/**
	 * Ends the list with a medium gap and dim italic helper text, and no hairline.
	 */
	val lectionaryNote: @Composable LazyItemScope.() -> Unit = {
		Spacer(modifier = Modifier.height(VbSpace.m))
		Text(text = "This is the common cycle, not a full lectionary — no feast-day propers and no Lenten rearrangement. The calendar proper is a careful project of its own.", color = vb.dim, style = VbType.helperItalic)
	}
}
