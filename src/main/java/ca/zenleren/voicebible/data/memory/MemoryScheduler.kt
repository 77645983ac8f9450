package ca.zenleren.voicebible.data.memory

import ca.zenleren.voicebible.data.db.MemoryGrade
import ca.zenleren.voicebible.data.db.MemoryPassage
import ca.zenleren.voicebible.data.db.MemoryStage

/**
 * The rehearsal schedule, as pure functions. No Android, no storage: every input and
 * output is plain data so the scheduling rules can be reasoned about, and tested,
 * in isolation from the app.
 *
 * A passage climbs the [MemoryStage] ladder as it is graded (one step for Good, two
 * for Easy) and the stage decides how much of the passage is shown in a session.
 * The spaced part is the interval: each successful review moves the passage one rung
 * further along a fixed ladder of waiting periods before it comes back.
 */
object MemoryScheduler {

    /**
     * 86,400,000 ms, kept as a Long so that interval times DAY_MS is worked out in Long
     * arithmetic.
     */
    const val DAY_MS = 24L * 60 * 60 * 1000

    /** The longest interval between reviews, in days. */
    const val MAX_INTERVAL_DAYS = 60

    /**
     * The starting state for a passage just committed to memory: stage, repetitions
     * and due time. A passage the user has already recorded starts at the hear stage
     * instead of the record stage.
     */
    fun schedule(now: Long, hasRecording: Boolean): Triple<Int, Int, Long> {
        val stage = if (hasRecording) MemoryStage.HEAR else MemoryStage.RECORD
        return Triple(stage.ordinal, 0, now)
    }

    /** The state a passage settles into once [grade] has been pressed at [now]. */
    fun review(passage: MemoryPassage, grade: MemoryGrade, now: Long): MemoryPassage {
        val stage: Int
        val reps: Int
        val interval: Int
        when (grade) {
            // A slip resets the repetitions, costs a step on the ladder and
            // brings the passage back at once.
            MemoryGrade.AGAIN -> {
                // The stage never drops below the hear stage, however many slips in a row.
                stage = (passage.stage - 1).coerceAtLeast(MemoryStage.HEAR.ordinal)
                reps = 0
                interval = 0
            }
            MemoryGrade.HARD -> {
                stage = passage.stage.coerceAtLeast(MemoryStage.HEAR.ordinal)
                reps = passage.reps
                // Hard keeps the stage and count and waits the current rung again, at least a day.
                // With 2 reps that is 7 days.
                interval = intervalFor(passage.reps).coerceAtLeast(1)
            }
            MemoryGrade.GOOD -> {
                stage = (passage.stage + 1).coerceAtMost(MemoryStage.BLIND.ordinal)
                reps = passage.reps + 1
                // The interval comes from the count before this review. The first Good waits 1
                // day, the next 3.
                interval = intervalFor(passage.reps)
            }
            MemoryGrade.EASY -> {
                stage = (passage.stage + 2).coerceAtMost(MemoryStage.BLIND.ordinal)
                reps = passage.reps + 1
                // Doubles the rung, capped at the longest interval. At 3 reps that is 28 days, and
                // from 5 reps 120 is cut to 60.
                interval = (intervalFor(passage.reps) * 2).coerceAtMost(MAX_INTERVAL_DAYS)
            }
        }
        return passage.copy(
            stage = stage,
            reps = reps,
            intervalDays = interval,
            dueAt = now + interval * DAY_MS,
            lastGrade = grade.ordinal,
            lastReviewedAt = now,
        )
    }

    /**
     * The stage a passage is actually presented at in this session.
     *
     * A passage that is overdue by more than its interval is presented one stage
     * below the stage it has earned, and one overdue by more than three intervals
     * two stages below, never dropping under the hear stage.
     */
    fun stageForSession(passage: MemoryPassage, now: Long): MemoryStage {
        val earned = MemoryStage.of(passage.stage)
        if (earned == MemoryStage.RECORD) return earned
        // Division truncates toward zero, so a passage not yet due, or less than a day late,
        // counts 0. With an interval of 7, being 8 days late drops one stage and 22 days late
        // drops two.
        val overdueDays = ((now - passage.dueAt) / DAY_MS).toInt()
        val gravity = when {
            // An interval of 0, as left by Again, never demotes, however late the passage is.
            passage.intervalDays <= 0 -> 0
            overdueDays > passage.intervalDays * 3 -> 2
            overdueDays > passage.intervalDays -> 1
            else -> 0
        }
        return MemoryStage.of((passage.stage - gravity).coerceAtLeast(MemoryStage.HEAR.ordinal))
    }

    /** A short label for when a passage next comes due. */
    fun dueLabel(passage: MemoryPassage, now: Long): String {
        // Rounds toward the later day, so a passage due now, or less than a day ago, reads 0 and
        // shows "due today", and one due in a day shows "due tomorrow".
        val days = -Math.floorDiv(now - passage.dueAt, DAY_MS).toInt()
        return when {
            days <= -2 -> "overdue by ${-days} days"
            days == -1 -> "due yesterday"
            days <= 0 -> "due today"
            days == 1 -> "due tomorrow"
            else -> "due in $days days"
        }
    }

    /**
     * The widening holding intervals, in days. First review tomorrow, second three
     * days on, then a week, a fortnight, a month, and two months after.
     */
    private fun intervalFor(reviewsSoFar: Int): Int = when (reviewsSoFar) {
        0 -> 1
        1 -> 3
        2 -> 7
        3 -> 14
        4 -> 30
        else -> MAX_INTERVAL_DAYS
    }
}
