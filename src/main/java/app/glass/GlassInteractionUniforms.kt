/*
 * Carries the pointer position, light radius and refraction settings for one interaction, and
 * derives whether it lights or refracts the glass.
 */
package app.glass

import androidx.compose.ui.geometry.Offset

internal data class GlassInteractionUniforms(
    val position: Offset,
    val radiusPx: Float,
    val lightingIntensity: Float,
    val refractionMultiplier: Float,
    val whitePointDelta: Float,
) {
    val isActive: Boolean
        get() = lightingIntensity > 0f && radiusPx > 0f

    val isRefracting: Boolean
        get() = radiusPx > 0f && (refractionMultiplier != 1f || whitePointDelta != 0f)
}
