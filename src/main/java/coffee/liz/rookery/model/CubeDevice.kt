package coffee.liz.rookery.model

/** A smart-cube device: its MAC address, name and protocol. */
data class CubeDevice(val mac: String, val name: String, val protocol: String)
