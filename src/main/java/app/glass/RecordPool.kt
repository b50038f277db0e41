package app.glass

/**
 * Pool that reuses `androidx.compose.e.i.R` instances. [obtain] hands out the
 * next pooled instance, creating one when the pool is exhausted; [release]
 * returns the most recently obtained one to the pool.
 */
object RecordPool {
    private val pool = ArrayList<androidx.compose.e.i.R>()
    private var poolIndex = 0

    fun obtain(value: Float, state: Int): androidx.compose.e.i.R {
        if (poolIndex == pool.size) {
            pool.add(androidx.compose.e.i.ar.a())
        }
        return pool[poolIndex].apply {
            // The index advances before the values are written. Instances stay in the pool, so
            // each release must undo the most recent obtain, in reverse order.
            poolIndex++
            a(value); a(state)
        }
    }

    fun release() {
        poolIndex--
    }
}
