/*
 * Holds one memo drill result: its timestamp, pair count, memo duration and recalled count.
 */
package coffee.liz.rookery.model

data class MemoSession(
    val at: Long,
    val pairs: Int,
    val memoMs: Long,
    val recalled: Int,
)
