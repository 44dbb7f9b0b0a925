package coffee.liz.rookery.algs

/** Per-case learning status. */
enum class AlgStatus {
    NEW,

    LEARNING,

    KNOWN,
}
