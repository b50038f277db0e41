package app.glass

import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Paint

/**
 * Pool that reuses [Paint] instances. [obtain] hands out the
 * next pooled instance, creating one when the pool is exhausted; [release]
 * returns the most recently obtained one to the pool.
 */
object RecordPool {
    private val pool = ArrayList<Paint>()
    private var poolIndex = 0

    fun obtain(value: Float, state: BlendMode): Paint {
        if (poolIndex == pool.size) {
            pool.add(Paint())
        }
        return pool[poolIndex].apply {
            // The index advances before the values are written. Instances stay in the pool, so
            // each release must undo the most recent obtain, in reverse order.
            poolIndex++
            alpha = value; blendMode = state
        }
    }

    fun release() {
        poolIndex--
    }
}
