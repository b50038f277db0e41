/*
 * Optional per-state effect values; fromSlots treats missing refraction as 1 and missing lighting
 * or white point as no change.
 */
package app.glass

data class GlassInteractionResponse(
    val lightingIntensity: GlassResponseValue? = null,
    val refractionMultiplier: GlassResponseValue? = null,
    val whitePointDelta: GlassResponseValue? = null,
    val scaleX: GlassResponseValue? = null,
    val scaleY: GlassResponseValue? = null,
)
