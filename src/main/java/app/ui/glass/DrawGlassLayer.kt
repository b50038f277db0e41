/*
 * Draws a glass container in a fixed order. prepare runs first, then the reconciler yields the
 * current items. Each item's merged surface is recorded into the shared layer in item order, and
 * the element's content is recorded after them so it sits on top. Each surface is drawn through a
 * MergedSurfaceNode that shows the renderer the container's backdrop as though it were a node of
 * the merged bounds.
 */
package app.ui.glass

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsContext
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.inset
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import app.GlassInputLayer
import app.GlassNode
import app.InputSnapshot
import app.glass.GlassContainer
import app.glass.GlassLayerHandle

/**
 * Draws a glass container: runs [prepare] (recluster and snapshot), reconciles its clusters into
 * items, records every merged surface and then the content into [layer], and draws the layer.
 * An element's own item is drawn by the element itself.
 */
internal fun ContentDrawScope.drawGlassLayer(
    container: GlassContainer,
    prepare: () -> Unit,
    layer: GraphicsLayer,
) {
    prepare()
    // reconcile runs after prepare, so it works from the clusters and snapshot that prepare has
    // just left.
    val items = container.reconciler.reconcile()
    layer.record {
        for (item in items) drawMerged(item, container)
        // The content is recorded after every surface, so it draws above the glass.
        this@drawGlassLayer.drawContent()
    }
    drawLayer(layer)
}

private fun DrawScope.drawMerged(item: GlassLayerHandle, container: GlassContainer) {
    // An item without bounds, without a target or with empty bounds is skipped.
    val bounds = item.mergedBounds ?: return
    val target = item.target ?: return
    if (bounds.isEmpty) return
    // The insets make the scope span exactly the bounds. In a 200 by 100 scope, bounds (20, 10,
    // 120, 60) give insets of 20, 10, 80 and 40, leaving a 100 by 50 scope whose origin is at (20,
    // 10).
    inset(bounds.left, bounds.top, size.width - bounds.right, size.height - bounds.bottom) {
        target.draw(this, MergedSurfaceNode(container, target.backdrop as? GlassInputLayer, bounds))
    }
}

/** A merged surface as its renderer sees it: the container's backdrop under [bounds]. */
private class MergedSurfaceNode(
    private val container: GlassContainer,
    private val input: GlassInputLayer?,
    private val bounds: Rect,
) : GlassNode {
    override val graphicsContext: GraphicsContext
        get() = container.graphicsContext

    /**
     * The offset is the input's offset within the container layout plus the bounds' top-left
     * corner. Without a layout result or an input, it falls back to the top-left corner alone.
     */
    override val offset: Offset
        get() = (container.layoutResult?.let { input?.offsetOf(it) } ?: Offset.Zero) + bounds.topLeft

    override val layerSize: Size
        get() = bounds.size

    /**
     * Capture is possible only when an input exists and has been recorded.
     */
    override val canCapture: Boolean
        get() = input?.isRecorded == true

    override val backgroundColor: Color
        get() = Color.Transparent

    override fun draw(scope: DrawScope) {
        input?.draw(scope)
    }

    /**
     * The node always reports its history as changed.
     */
    override fun historyChanged(): Boolean = true

    override fun input(): InputSnapshot? = input?.snapshot()
}
