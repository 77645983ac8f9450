package ca.zenleren.voicebible.ui.plan

import ca.zenleren.voicebible.data.plan.PlanRepository

/** Default per-item lambda for the Eothina list: gives no value for any item. */
internal val EothinaDefaultContentType: (PlanRepository.Eothinon) -> Any? = { null }
