/*
 * Wraps a layer handle with two callbacks fixed at construction. update and remove only forward to
 * them, so all behaviour, repeated removal included, rests with the callbacks.
 */
package app.glass.graph

import androidx.compose.ui.geometry.Rect
import app.glass.GlassLayerHandle

/**
 * A live item bound over child items: [update] pushes a new configuration, bounds and children
 * into it, and [remove] unbinds it for good.
 */
internal class BoundHandle<C>(
    val item: GlassLayerHandle,
    private val onUpdate: (C, Rect, List<GlassLayerHandle>) -> Unit,
    private val onRemove: () -> Unit,
) {
    fun update(config: C, bounds: Rect, children: List<GlassLayerHandle>) = onUpdate(config, bounds, children)

    fun remove() = onRemove()
}
