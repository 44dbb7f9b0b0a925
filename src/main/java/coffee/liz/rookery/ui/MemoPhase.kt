/*
 * Lists five phases in declaration order: loading, memo, execute, recall, result.
 */
package coffee.liz.rookery.ui

internal enum class MemoPhase {
    LOADING,
    MEMO,
    EXECUTE,
    RECALL,
    RESULT,
}
