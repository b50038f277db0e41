package app.glass

import androidx.compose.e.i.d.c
import androidx.compose.e.i.y

/**
 * This is the order in which releaseAll passes slots to applyInput, from source through refraction
 * and interaction to rim.
 */
val InactiveNodeOrder = arrayOf(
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

fun GlassApiLevel.isCompatible(): Boolean = this == GlassApiLevel.Unsupported ||
    level >= GlassApiLevel.MaterialMinimum.level

/**
 * Nothing happens for a null node, a node whose n() is true, or a null input.
 */
fun applyInput(node: c?, input: y?) {
    if (node == null || node.n()) return
    if (input != null) input.a(node)
}
