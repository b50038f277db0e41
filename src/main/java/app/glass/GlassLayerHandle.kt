/*
 * Tracks one glass item and keeps its container informed of it. Setting listener moves the item
 * between containers through detach and attach callbacks, and bind swaps the target layer and
 * reports the change. currentBounds returns fixed merged bounds or measures the element against
 * its container's layout. onPlaced uses it to report only bounds that differ from the last ones
 * seen. The merged bind creates a fresh item for a surface and marks children as drawn by it while
 * shared. It returns a BoundHandle whose update and remove callbacks keep that marking consistent.
 */
package app.glass

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import app.GlassHost
import app.glass.graph.BoundHandle
import app.ui.glass.GlassSourceListener

/**
 * One drawn glass item: an element's own layer, or a merged surface the container binds over
 * several elements' items. An item that a live merged surface holds as a child is drawn by
 * that surface, not by its element.
 */
internal class GlassLayerHandle(target: GlassLayer?) {
    var target: GlassLayer? = target
        private set

    /** The container that draws this item and hears of its changes. */
    var listener: GlassSourceListener? = null
        set(value) {
            // Assigning the same container again is a no-op, so the item is not detached and
            // reattached.
            if (field === value) return
            field?.onItemDetached(this)
            field = value
            value?.onItemAttached(this)
        }

    /** The element's coordinates, which [currentBounds] measures against its container. */
    var coordinates: LayoutCoordinates? = null

    /** Bounds of a merged surface in its container; null for an element's own item. */
    var mergedBounds: Rect? = null
        private set

    /** The merged surface that draws this item, or null when the element draws it. */
    var drawnBy: GlassLayerHandle? = null
        private set

    private var lastBounds: Rect? = null

    /** The backdrops the item samples; items can morph into each other only over the same ones. */
    val snapshot: Set<Any>
        get() = setOfNotNull(target?.backdrop)

    fun bind(target: GlassLayer?) {
        if (this.target === target) return
        this.target = target
        listener?.onItemChanged(this)
    }

    fun setRenderNode(host: GlassHost?) {
        listener = host as? GlassSourceListener
    }

    fun currentBounds(): Rect? {
        // A merged surface's fixed bounds take priority over any coordinates.
        mergedBounds?.let { return it }
        val own = coordinates?.takeIf { it.isAttached } ?: return null
        // Returns null until both the element and the container's layout are attached. The box is
        // not clipped, so parts outside the container still count.
        val container = (listener as? GlassContainer)?.layoutResult?.takeIf { it.isAttached } ?: return null
        return container.localBoundingBoxOf(own, clipBounds = false)
    }

    /** Reports a move of the element when its container has not laid out that region yet. */
    fun onPlaced() {
        val bounds = currentBounds() ?: return
        // Equal bounds are dropped here, so repeated placement at the same spot never reaches the
        // container.
        if (bounds == lastBounds) return
        lastBounds = bounds
        val owner = listener ?: return
        // A false result from resolveBounds means the container could not settle the new bounds
        // itself, so it is told the whole item changed.
        if (!owner.resolveBounds(bounds)) owner.onItemChanged(this)
    }

    /**
     * Binds a merged surface drawn by [backdrop]'s layer over [children]. While it lives, the
     * children are drawn by it when [shared] is set; otherwise they keep drawing themselves.
     */
    fun bind(
        backdrop: () -> GlassLayer,
        config: GlassNodeConfiguration,
        bounds: Rect,
        children: List<GlassLayerHandle>,
        shared: Boolean,
    ): BoundHandle<GlassNodeConfiguration> {
        val item = GlassLayerHandle(backdrop())
        var held = emptyList<GlassLayerHandle>()
        fun hold(next: List<GlassLayerHandle>) {
            // Only children still pointing at this surface are cleared, so a child another surface
            // has taken over keeps its new owner.
            held.filter { it.drawnBy === item && it !in next }.forEach { it.drawnBy = null }
            held = if (shared) next else emptyList()
            held.forEach { it.drawnBy = item }
        }
        fun apply(newConfig: GlassNodeConfiguration, newBounds: Rect, newChildren: List<GlassLayerHandle>) {
            item.mergedBounds = newBounds
            item.target?.update(newConfig)
            hold(newChildren)
        }
        // Runs once before the handle is returned, so the surface already has bounds, config and
        // children when the caller first sees it.
        apply(config, bounds, children)
        return BoundHandle(
            item,
            onUpdate = ::apply,
            onRemove = {
                hold(emptyList())
                item.target?.dispose()
                item.target = null
            },
        )
    }
}
