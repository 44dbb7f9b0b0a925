/*
 * Drill modes with display labels; short defaults to label when omitted.
 */
package coffee.liz.rookery.ui

enum class BldMode(val label: String, val short: String = label) {
    P2W("pair → word", "p→w"),
    W2P("word → pair", "w→p"),
    TARGETS("targets"),
    MEMO("memo"),
    PAIRS("letter pairs", "pairs"),
}
