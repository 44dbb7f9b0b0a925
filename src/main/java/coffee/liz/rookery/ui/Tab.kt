/*
 * Lists five tabs; short falls back to label when not given.
 */
package coffee.liz.rookery.ui

enum class Tab(val label: String, val short: String = label) { TIMER("timer"), BLD("blindfolded", "bld"), ALGS("algs"), IMPORT("import"), SETTINGS("settings") }
