/*
 * A named session bound to one event, with its creation timestamp.
 */
package coffee.liz.rookery.model

data class Session(val id: String, val name: String, val event: Event, val createdAt: Long)
