package coffee.liz.rookery.srs

/**
 * The grade a timed recall earns — the combined signal: **right/wrong** ([correct])
 * crossed with **speed** ([ms]). Wrong, however fast, is always a lapse → [Grade.AGAIN];
 * correct-slow is hesitant → [Grade.HARD]; correct within [goodMs] → [Grade.GOOD];
 * correct in half of it or less → effortless → [Grade.EASY]. Pure.
 */
fun gradeAnswer(correct: Boolean, ms: Long, goodMs: Long = 2500): Grade =
    when {
        // Checked first, so a wrong answer is AGAIN at any speed.
        !correct -> Grade.AGAIN
        // Integer halving: the default 2500 gives EASY up to 1250 ms.
        ms <= goodMs / 2 -> Grade.EASY
        ms <= goodMs -> Grade.GOOD
        else -> Grade.HARD
    }
