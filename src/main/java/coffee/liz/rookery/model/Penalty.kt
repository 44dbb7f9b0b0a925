/*
 * Maps stored penalty codes to penalties; an unknown or null code becomes NONE.
 */
package coffee.liz.rookery.model

enum class Penalty(val code: String) {
    NONE("ok"), PLUS2("+2"), DNF("dnf");
    companion object { fun of(code: String?): Penalty = entries.firstOrNull { it.code == code } ?: NONE }
}
