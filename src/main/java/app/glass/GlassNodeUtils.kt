/*
 * Shared helpers for the router: the slot order releaseAll walks, an API level check, and the
 * single path through which a graphics layer is returned to its context.
 */
package app.glass

import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.GraphicsContext

/**
 * releaseAll releases these fourteen kinds in this order, Source first and Rim last.
 */
internal val InactiveNodeOrder = arrayOf(
    GlassLayerKind.Source,
    GlassLayerKind.BlurHorizontal,
    GlassLayerKind.Blurred,
    GlassLayerKind.DepthMixed,
    GlassLayerKind.Optical,
    GlassLayerKind.RefractionDetail,
    GlassLayerKind.RefractionDetailCoverage,
    GlassLayerKind.RefractionComposite,
    GlassLayerKind.InteractionOptical,
    GlassLayerKind.InteractionDetail,
    GlassLayerKind.InteractionDetailCoverage,
    GlassLayerKind.InteractionComposite,
    GlassLayerKind.InteractionLighting,
    GlassLayerKind.Rim,
)

/**
 * True only for a level other than Unsupported whose level is at least MaterialMinimum's.
 */
fun GlassApiLevel.isCompatible(): Boolean = this != GlassApiLevel.Unsupported &&
    level >= GlassApiLevel.MaterialMinimum.level

/**
 * Nothing happens for a null node, a released node, or a null input.
 */
fun applyInput(node: GraphicsLayer?, input: GraphicsContext?) {
    // Checking isReleased first keeps a layer from being released twice.
    if (node == null || node.isReleased) return
    if (input != null) input.releaseGraphicsLayer(node)
}
