/*
 * Lists each penguin animation with its sprite-sheet cells.
 */
package coffee.liz.rookery.ui

/**
 * The penguin's animations. [frames] are (column, row) cells of penguin_sheet.png: one row per
 * animation, in declaration order, its frames from column 0.
 */
enum class PenguinAnim(val frames: List<Pair<Int, Int>>) {
    /**
     * Each row index matches the enum's position, for example IDLE uses cells (0,0) and (1,0).
     */
    IDLE(cells(0, 2)), ALERT(cells(1, 1)), TIRED(cells(2, 1)), SLEEP(cells(3, 2)), PECK(cells(4, 2)),
    S(cells(5, 2)), SE(cells(6, 2)), SW(cells(7, 2)), E(cells(8, 4)), W(cells(9, 4)),
}

/**
 * Builds count frames (0,row) through (count-1,row) along one sheet row.
 */
private fun cells(row: Int, count: Int) = List(count) { it to row }
