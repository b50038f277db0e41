package app.glass

/**
 * reducedMotion and forceFullMotion are independent flags, and both may be true.
 */
internal data class GlassInteractionConfiguration constructor(
    val slots: GlassInteractionSlots,
    val positionAnimationSpec: androidx.compose.a.a.K<androidx.compose.e.h.e>,
    val reducedMotion: Boolean,
    val forceFullMotion: Boolean,
)
