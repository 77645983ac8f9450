/*
 * Binds one passage to the read callback as a no-argument action, using the passage's own title as
 * the seed title.
 */
package ca.zenleren.voicebible.ui.plan

import ca.zenleren.voicebible.data.plan.PlanRepository

internal class ReadPassageAction(private val onReadPassage: (p: PlanRepository.Passage, seedTitle: String) -> Unit, private val p: PlanRepository.Passage) : () -> Unit {
    override fun invoke() {
        onReadPassage(p, p.title)
    }
}
