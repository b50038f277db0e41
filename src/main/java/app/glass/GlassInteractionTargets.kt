package app.glass

/**
 * Target values produced by a composed interaction state.
 */
internal data class GlassInteractionTargets(
    val lightingIntensity: OwnedGlassResponseValue,
    val refractionMultiplier: OwnedGlassResponseValue,
    val whitePointDelta: OwnedGlassResponseValue,
    val scaleX: OwnedGlassResponseValue,
    val scaleY: OwnedGlassResponseValue
)
