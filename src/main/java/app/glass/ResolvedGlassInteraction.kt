package app.glass

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.center

/**
 * Interaction parameters that [resolve] maps onto a material's coordinates.
 */
internal data class ResolvedGlassInteraction(
    val position: Offset,
    val radiusFraction: Float,
    val lightingIntensity: Float,
    val refractionMultiplier: Float,
    val whitePointDelta: Float,
) {
    fun resolve(coordinates: GlassCoordinates): GlassInteractionUniforms {
        // Stands in for the scaled position when either of its components is NaN or infinite. It
        // is built from the material origin and size.
        val invisibleFallback = offsetSum(
            coordinates.materialOrigin,
            coordinates.materialSize.center,
        )

        // The scaled position is used only when both of its components are finite.
        val resolvedPosition = (
            offsetSum(
                position * coordinates.scaleFactor,
                coordinates.materialOrigin,
            )
        ).takeIf {
            ((((it.packedValue and 0x7f8000007f800000L) xor 0x7f8000007f800000L) - 0x100000001L) and
                0x8000000080000000uL.toLong()) == 0L
        } ?: invisibleFallback

        // Scales a size value by radiusFraction, so 200 with 0.25 gives 50. The coercion keeps the
        // result from dropping below zero.
        val resolvedRadius = (coordinates.materialSize.minDimension * radiusFraction)
            .positiveRadius()
            .coerceAtLeast(0f)

        // Intensity, refraction and white-point values pass through unscaled. Only the position
        // and radius depend on the coordinates.
        return GlassInteractionUniforms(
            position = resolvedPosition,
            radiusPx = resolvedRadius,
            lightingIntensity = lightingIntensity,
            refractionMultiplier = refractionMultiplier,
            whitePointDelta = whitePointDelta,
        )
    }
}

private fun offsetSum(a: Offset, b: Offset): Offset = a + b

// A non-finite radius counts as no radius.
private fun Float.positiveRadius(): Float = if (isFinite()) this else 0f

/**
 * The interaction a material draws: the animated render state (null when there is none) with the
 * light radius as a fraction of the material's shorter side, clamped as [createStroke] clamps it.
 */
internal fun resolveInteraction(radiusFraction: Float, state: GlassInteractionRenderState?): ResolvedGlassInteraction? =
    state?.createStroke(radiusFraction)
