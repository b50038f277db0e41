/*
 * Turns a member snapshot into a merged glass frame. Corner radii and any interaction position are
 * scaled from the snapshot's layout size to its placement size, then passed to
 * GlassLayoutUtils.createGlassFrame.
 */
package app.glass

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import kotlin.math.abs
import kotlin.math.min

internal class GlassMemberMeasurable(
    private val snapshot: GlassMemberSnapshot,
) : GlassPlacement {
    override val bounds: Rect
        get() = snapshot.rect

    override fun measure(constraints: Long): GlassMergedMember {
        val placementRect = snapshot.rect
        val sourceRect = snapshot.layoutRect
        val scaleX = (placementRect.right - placementRect.left) / (sourceRect.right - sourceRect.left)
        val scaleY = (placementRect.bottom - placementRect.top) / (sourceRect.bottom - sourceRect.top)
        // Example: a 200×100 placement over a 100×100 layout gives scaleX 2, scaleY 1 and
        // renderScale 1, so corner radii stay unchanged.
        val renderScale = min(scaleX, scaleY)
        // An interaction is resolved only when the snapshot's identity is a GlassMemberNode whose
        // owner has a layer. Otherwise interaction and its position are null.
        val layer = (snapshot.identity as? GlassMemberNode)?.owner?.layer
        val interaction = layer?.let {
            resolveInteraction(it.interactionInput, it.interactionState)
        }
        // constraints is read as a packed offset and subtracted from the placement origin.
        val sampleOffset = placementRect.topLeft - Offset(constraints)
        val cornerRadii = snapshot.material.cornerRadii.times(renderScale)
        // Offsets are packed as two float bit patterns: x in the high word, y in the low word.
        val interactionOffset = interaction?.position?.packedValue?.let { position ->
            val x = Float.fromBits((position shr 32).toInt())
            val y = Float.fromBits((position and 0xffffffffL).toInt())
            // False for NaN or infinite components, which leaves the interaction position null.
            if (abs(x) <= Float.MAX_VALUE && abs(y) <= Float.MAX_VALUE) {
                // Each axis gets its own scale, so a 2×1 stretch moves a point at (10, 10) to (20,
                // 10) before the sample offset is added.
                val scaled = ((x * scaleX).toRawBits().toLong() shl 32) or
                    ((y * scaleY).toRawBits().toLong() and 0xffffffffL)
                sampleOffset + Offset(scaled)
            } else {
                null
            }
        }
        return GlassLayoutUtils.createGlassFrame(
            origin = constraints,
            bounds = placementRect,
            sampleBounds = snapshot.sampleLayoutRect,
            materialStyle = snapshot.material,
            cornerRadii = cornerRadii,
            interaction = interaction,
            interactionPosition = interactionOffset,
            depthRadius = placementRect.minDimension,
        )
    }
}
