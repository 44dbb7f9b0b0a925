/*
 * Issues rising stamps for one node; observe lifts the last stamp so that later ticks follow
 * remote ones.
 */
package coffee.liz.rookery.store

class HlcClock(private val node: String, private val now: () -> Long) {
    private var last = Hlc(0, 0, node)

    fun tick(): Hlc {
        val w = now()
        // E.g. last (100,2) with now() 90 yields (100,3).
        last = if (w > last.wall) Hlc(w, 0, node) else Hlc(last.wall, last.counter + 1, node)
        return last
    }

    fun observe(remote: Hlc) {
        if (remote.wall > last.wall || (remote.wall == last.wall && remote.counter > last.counter))
            last = Hlc(remote.wall, remote.counter, node)
    }
}
