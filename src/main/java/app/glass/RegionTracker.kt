/*
 * Tracks which layout regions have already been reported. hitTest answers only from known and
 * stages each miss in seen. snapshot promotes the staged misses, so the answer for a region
 * changes only at a snapshot.
 */
package app.glass

import androidx.compose.ui.geometry.Rect

/**
 * Remembers the regions a container has laid out. A region asked about since the last
 * [snapshot] becomes known at the next one, so asking again about it reports no change.
 */
internal class RegionTracker {
    private val known = HashSet<Rect>()
    private val seen = HashSet<Rect>()

    fun hitTest(region: Rect): Boolean {
        if (region in known) return true
        // A region missed twice before a snapshot is stored once, because seen is a set.
        seen += region
        return false
    }

    fun snapshot() {
        known += seen
        seen.clear()
    }

    /** The regions of [key] are not told apart from others, so all of them are asked about again. */
    fun forget(key: Any) {
        known.clear()
    }

    fun reset() {
        known.clear()
        seen.clear()
    }
}
