/*
 * Records a node's backdrop into a graphics layer in sample space and draws sample-space content
 * back into the node's own drawing. captureBackdrop scales the backdrop down by the capture scale,
 * and drawTranslated scales by its inverse. A layer captured at one scale must therefore be drawn
 * back with coordinates that carry the same scale factor.
 */
package app.glass.core

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shader
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.unit.toIntSize
import androidx.compose.ui.unit.toSize
import app.GlassNode
import app.glass.GlassCoordinates

/**
 * Capture and compose steps of the shader renderer.
 *
 * Sample space: the backdrop's own coordinates shifted so that the node's [GlassNode.offset] (the
 * node's place in the backdrop) is the origin, times the capture scale. The sample covers the
 * node's [GlassNode.layerSize], so [GlassCoordinates.sampleSize] is that size times the scale, and
 * the node draws in its own coordinates, whose origin is the sample's origin.
 */
internal object GlassDrawing {
    /**
     * Records the node's backdrop into [target] in sample space: the node's background colour,
     * the backdrop (drawn by the node at its negated offset, scaled by [scale]) and then either
     * the per-member background mask shader from [maskFactory] or the [tint], both SrcOver.
     * Returns [target], or null when there is no usable target.
     */
    fun captureBackdrop(
        scope: DrawScope,
        node: GlassNode,
        tint: Color,
        scale: Float,
        background: Color,
        target: GraphicsLayer?,
        maskFactory: (() -> Shader?)?,
    ): GraphicsLayer? {
        // A missing or released target yields null before any state is touched.
        val layer = target?.takeIf { !it.isReleased } ?: return null
        // toIntSize truncates each side. For example, a layerSize of 100 by 40 at scale 0.5 gives
        // 50 by 20, but a side of 1.5 at scale 0.5 gives 0.75, which truncates to 0 and returns
        // null.
        val size = (node.layerSize * scale).toIntSize()
        if (size.width <= 0 || size.height <= 0) return null
        // A reused layer keeps the alpha and render effect it was given before, so both are reset
        // before recording.
        layer.alpha = 1f
        layer.renderEffect = null
        with(scope) {
            layer.record(size) {
                // An unspecified or fully transparent background draws nothing.
                if (background.isSpecified && background.alpha > 0f) drawRect(background)
                // Scaling wraps the translation, so backdrop points move first and are scaled
                // after. With offset (30, 20) and scale 0.5, point (30, 20) lands at (0, 0) and
                // point (50, 20) lands at (10, 0).
                scale(scale, scale, Offset.Zero) {
                    translate(-node.offset.x, -node.offset.y) { node.draw(this) }
                }
                // The mask factory runs once for each capture, inside the recording.
                val mask = maskFactory?.invoke()
                if (mask != null) {
                    drawRect(ShaderBrush(mask))
                } else if (maskFactory == null && tint.isSpecified && tint.alpha > 0f) {
                    drawRect(tint)
                }
            }
        }
        // The outline covers the whole recorded size.
        layer.setRectOutline(size = size.toSize())
        return layer
    }

    /**
     * Runs [block] in sample space mapped into the node's drawing: shifted by [offset] (zero when
     * the scope is the node's own, whose origin is the sample's), scaled back by the capture scale,
     * and clipped to the material rect when [clip] is set.
     */
    fun drawTranslated(
        scope: DrawScope,
        offset: Offset,
        coordinates: GlassCoordinates,
        clip: Boolean,
        block: DrawScope.() -> Unit,
    ) {
        // A capture scale of 0.5 gives 2, so a 50 by 20 sample is drawn back over 100 by 40.
        val inverse = 1f / coordinates.scaleFactor
        // The translation sits outside the scale, so offset is measured in the node's own unscaled
        // units.
        scope.translate(offset.x, offset.y) {
            scale(inverse, inverse, Offset.Zero) {
                if (clip) {
                    // The clip is applied inside the scale, so materialOrigin and materialSize are
                    // read in sample space.
                    val origin = coordinates.materialOrigin
                    clipRect(
                        origin.x,
                        origin.y,
                        origin.x + coordinates.materialSize.width,
                        origin.y + coordinates.materialSize.height,
                    ) { block() }
                } else {
                    block()
                }
            }
        }
    }
}
