/*
 * Builds glass frames and reads a glass cluster's members. The cluster checks sort member
 * identities into nodes and transitions. createGlassFrame turns measured bounds, resolved style
 * and an optional interaction into a GlassMergedMember placed relative to an origin, and
 * interpolateBounds blends its corner radii.
 */
package app.glass

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

internal object GlassLayoutUtils {
    /**
     * True only for exactly one member that is a node and has no link.
     */
    fun isSingleLeaf(cluster: GlassCluster): Boolean {
        return cluster.members.size == 1 &&
            cluster.members.single().identity is GlassMemberNode &&
            cluster.members.single().link == null
    }

    /**
     * Returns the node identities in member order. With none, it uses the end node of the first
     * member's transition, which throws if members is empty or the first identity is null or not a
     * GlassMemberTransition.
     */
    fun leafNodes(cluster: GlassCluster): List<GlassMemberNode> {
        return cluster.members.mapNotNull { member ->
            member.identity as? GlassMemberNode
        }.ifEmpty {
            listOf((cluster.members.first().identity!! as GlassMemberTransition).endNode)
        }
    }

    /**
     * Identities come first and leaf nodes are appended, then equal entries are dropped, so a
     * cluster of transitions also lists their end node.
     */
    fun distinctNodes(cluster: GlassCluster): List<Any> {
        return (cluster.members.map { it.identity } + leafNodes(cluster)).distinct()
    }

    /**
     * Blends each corner on its own without clamping amount, so amount 0.5 between radii 4 and 12
     * gives 8.
     */
    fun interpolateBounds(first: CornerRadii, second: CornerRadii, amount: Float): CornerRadii =
        CornerRadii(
            topLeft = lerpFloat(amount, first.topLeft, second.topLeft),
            topRight = lerpFloat(amount, first.topRight, second.topRight),
            bottomRight = lerpFloat(amount, first.bottomRight, second.bottomRight),
            bottomLeft = lerpFloat(amount, first.bottomLeft, second.bottomLeft),
        )

    fun createGlassFrame(
        origin: Long,
        bounds: Rect,
        sampleBounds: Rect,
        materialStyle: ResolvedGlassStyle,
        cornerRadii: CornerRadii,
        interaction: ResolvedGlassInteraction?,
        interactionPosition: Offset?,
        depthRadius: Float,
    ): GlassMergedMember {
        val layoutRect = Rect(
            bounds.topLeft - Offset(origin),
            bounds.size,
        )
        val refractionMultiplier = interaction?.refractionMultiplier ?: 1f
        val whitePointDelta = interaction?.whitePointDelta ?: 0f
        // Optical position and radius are kept only when the interaction changes refraction or
        // white point; otherwise they are zeroed.
        val hasOptics = refractionMultiplier != 1f || whitePointDelta != 0f
        // Without an interaction position, the light is placed from layoutRect.
        val lightPosition = interactionPosition ?: layoutRect.center
        // Non-finite radii fall back to zero; negative ones are clamped to zero.
        val lightRadius = (depthRadius * (interaction?.radiusFraction ?: 0f))
            .takeIf { it.isFinite() }
            ?.coerceAtLeast(0f) ?: 0f
        // With depthRadius 40 and radiusFraction 0.5 the light radius is 20. A null interaction
        // gives radius 0, intensity 0 and no optics.
        return GlassMergedMember(
            rect = layoutRect,
            cornerRadii = cornerRadii,
            tint = materialStyle.tint,
            backgroundColor = materialStyle.backgroundColor,
            lightPosition = lightPosition,
            lightRadius = lightRadius,
            lightIntensity = interaction?.lightingIntensity ?: 0f,
            opticalPosition = if (hasOptics) lightPosition else Offset.Zero,
            opticalRadius = if (hasOptics) lightRadius else 0f,
            refractionMultiplier = refractionMultiplier,
            whitePointDelta = whitePointDelta,
            fallbackBaseColor = materialStyle.fallbackBaseColor,
            // Flipping the sign bit of both packed floats negates the offset.
            layoutRect = sampleBounds.translate(Offset(origin xor -0x7fffffff80000000L)),
        )
    }

    private fun lerpFloat(amount: Float, first: Float, second: Float): Float {
        return first + (second - first) * amount
    }
}
