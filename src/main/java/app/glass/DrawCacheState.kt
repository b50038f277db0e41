package app.glass

import androidx.compose.ui.graphics.layer.GraphicsLayer

// MARK: - Draw Cache State

/**
 * ## DrawCacheState
 *
 * Remembers the inputs of the last draw so that an unchanged draw can be skipped.
 */
class DrawCacheState<K> {
    private var prevSource: GraphicsLayer? = null
    private var prevTarget: GraphicsLayer? = null
    private var prevKey: K? = null

    /**
     * Whether a draw is needed: true when either cache instance or the key differs
     * from the last recorded draw, or when [force] is set.
     */
    fun shouldDraw(
        source: GraphicsLayer,
        target: GraphicsLayer,
        key: K,
        force: Boolean,
    ): Boolean = source !== prevSource || target !== prevTarget || key != prevKey || force

    /**
     * Record the inputs of a completed draw.
     */
    fun markDrawn(
        source: GraphicsLayer,
        target: GraphicsLayer,
        key: K,
    ) {
        // Call this only after a draw completes. Recording earlier would make shouldDraw skip a
        // draw that never happened.
        prevSource = source
        prevTarget = target
        prevKey = key
    }

    /**
     * Forget the last recorded draw.
     */
    fun reset() {
        // After reset, the next shouldDraw returns true, because a non-null source never equals
        // the null stored here.
        prevSource = null
        prevTarget = null
        prevKey = null
    }

}
