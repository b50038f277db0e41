package app.glass

import androidx.compose.ui.graphics.RenderEffect
import androidx.compose.ui.graphics.layer.GraphicsLayer
import app.GlassBrush
import org.jetbrains.skia.ImageFilter

// MARK: - Paint State

/**
 * ## PaintState
 *
 * Holds the cached paint state: shader, key, entry, filter, node, draw cache
 * and version.
 *
 * Lifecycle rules:
 * - [clearEntries]: clears key, entry, filter and node.
 * - [clearDrawCache]: clears the draw cache only.
 * - [clearShader]: clears the shader only.
 */
internal class PaintState<K>(
    val createShader: () -> GlassBrush,
) {
    /// The current shader; null until set.
    var shader: GlassBrush? = null

    /// Key of the last rendered state. Cleared by [clearEntries].
    var key: K? = null

    /// Interaction-state uniform cache.
    var entry: GlassInteractionUniforms? = null

    /// Image-filter cache.
    var filter: ImageFilter? = null

    /// Cached graphics node.
    var node: RenderEffect? = null

    /// Draw cache. Cleared by [clearDrawCache].
    var drawCache: GraphicsLayer? = null

    /// Version counter.
    var version: Int = 0

    /**
     * Clear the key, entry, filter and node (but NOT the shader or the draw cache).
     */
    fun clearEntries() {
        // The shader and draw cache survive this call, so dropping the key does not force a new
        // shader or a new draw cache.
        key = null
        entry = null
        filter = null
        node = null
    }

    /**
     * Clear the draw cache.
     */
    fun clearDrawCache() {
        // The key, entry, filter and node are kept, so the next draw can reuse them with a fresh
        // draw cache.
        drawCache = null
    }

    /**
     * Drop the current shader.
     */
    fun clearShader() { shader = null }
}
