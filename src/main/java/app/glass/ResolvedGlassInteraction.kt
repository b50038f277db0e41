package app.glass

import androidx.compose.e.h.e
import androidx.compose.e.h.k
import androidx.compose.e.h.l

/**
 * Interaction parameters that [resolve] maps onto a material's coordinates.
 */
internal data class ResolvedGlassInteraction(
    val position: e,
    val radiusFraction: Float,
    val lightingIntensity: Float,
    val refractionMultiplier: Float,
    val whitePointDelta: Float,
) {
    fun resolve(coordinates: GlassCoordinates): GlassInteractionUniforms {
        // Stands in for the scaled position when either of its components is NaN or infinite. It
        // is built from the material origin and size.
        val invisibleFallback = e.b(
            coordinates.materialOrigin,
            l.b(coordinates.materialSize),
        )

        // The scaled position is used only when both of its components are finite.
        val resolvedPosition = e.f(
            e.b(
                e.a(position, coordinates.scaleFactor),
                coordinates.materialOrigin,
            )
        ).takeIf {
            ((((it.a() and 0x7f8000007f800000L) xor 0x7f8000007f800000L) - 0x100000001L) and
                0x8000000080000000uL.toLong()) == 0L
        }?.a() ?: invisibleFallback

        // Scales a size value by radiusFraction, so 200 with 0.25 gives 50. The coercion keeps the
        // result from dropping below zero.
        val resolvedRadius = (k.b(coordinates.materialSize) * radiusFraction)
            .positiveRadius()
            .coerceAtLeast(0f)

        // Intensity, refraction and white-point values pass through unscaled. Only the position
        // and radius depend on the coordinates.
        return GlassInteractionUniforms(
            position = resolvedPosition,
            radius = resolvedRadius,
            lightingIntensity = lightingIntensity,
            refractionMultiplier = refractionMultiplier,
            whitePointDelta = whitePointDelta,
        )
    }
}
