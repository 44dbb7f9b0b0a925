/*
 * Enumerates six moods: free, watching, ready, solving, happy and sad.
 */
package coffee.liz.rookery.ui

enum class Mood { FREE, WATCHING, READY, SOLVING, HAPPY, SAD }
