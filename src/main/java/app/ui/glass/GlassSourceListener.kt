/*
 * Extends GlassHost with lifecycle callbacks for glass items and a query that lets the listener
 * skip regions it has already laid out.
 */
package app.ui.glass

import androidx.compose.ui.geometry.Rect
import app.GlassHost
import app.glass.GlassLayerHandle

/**
 * The node that draws glass items, told when one of them attaches, detaches or changes.
 */
internal interface GlassSourceListener : GlassHost {
    fun onItemAttached(item: GlassLayerHandle)

    fun onItemDetached(item: GlassLayerHandle)

    fun onItemChanged(item: GlassLayerHandle)

    /** True when [current] is a region the listener already laid out, so no change is needed. */
    fun resolveBounds(current: Rect): Boolean
}
