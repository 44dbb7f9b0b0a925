package coffee.liz.rookery.bt

/** Narrow command channel drivers talk through while handling an event. */
interface GanRawConnection {
    suspend fun sendCommandMessage(message: ByteArray)

    /**
     * Gen4 calls this when the cube sends message type 0xEA.
     */
    suspend fun disconnect()
}
