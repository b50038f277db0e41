/*
 * Resolved values for one interaction effect, defaulting to neutral lighting, refraction, white
 * point and scale.
 */
package app.glass

import androidx.compose.ui.geometry.Offset

internal data class GlassInteractionRenderState(
    val position: Offset,
    val lightingIntensity: Float = 0f,
    val refractionMultiplier: Float = 1f,
    val whitePointDelta: Float = 0f,
    val scaleX: Float = 1f,
    val scaleY: Float = 1f,
) {
    val isScaled: Boolean
        get() = scaleX != 1f || scaleY != 1f
}
