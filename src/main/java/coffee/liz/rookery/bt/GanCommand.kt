package coffee.liz.rookery.bt

/** Commands sent to a GAN cube. */
enum class GanCommand {
    REQUEST_HARDWARE,

    REQUEST_FACELETS,

    REQUEST_BATTERY,

    REQUEST_RESET,
}
