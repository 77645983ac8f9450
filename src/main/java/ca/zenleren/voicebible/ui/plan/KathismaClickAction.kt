/*
 * Binds one kathisma to a callback, giving a no-argument click handler that passes it on.
 */
package ca.zenleren.voicebible.ui.plan

import ca.zenleren.voicebible.data.plan.PlanRepository

internal class KathismaClickAction(private val onKathisma: (PlanRepository.Kathisma) -> Unit, private val kathisma: PlanRepository.Kathisma) : () -> Unit {
    override fun invoke() {
        onKathisma(kathisma)
    }
}
