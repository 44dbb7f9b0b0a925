/*
 * The contract a generation-specific driver fulfils: it builds command frames and turns incoming
 * frames into events.
 */
package coffee.liz.rookery.bt

interface GanProtocolDriver {
    fun createCommandMessage(command: GanCommand): ByteArray

    suspend fun handleStateEvent(conn: GanRawConnection, message: ByteArray): List<SmartCubeEvent>

    suspend fun tick(conn: GanRawConnection): List<SmartCubeEvent> = emptyList()
}
