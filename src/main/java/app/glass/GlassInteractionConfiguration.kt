/*
 * Holds the interaction slots, the Offset animation spec for the interaction position and two
 * motion flags, and exposes the same four fields under other names through read-only extension
 * properties that return them unchanged.
 */
package app.glass

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.ui.geometry.Offset

internal data class GlassInteractionConfiguration constructor(
    val slots: GlassInteractionSlots,
    val positionAnimationSpec: FiniteAnimationSpec<Offset>,
    val reducedMotion: Boolean,
    val forceFullMotion: Boolean,
)

// ViewportController's names for the four fields.
internal val GlassInteractionConfiguration.responses: GlassInteractionSlots get() = slots
internal val GlassInteractionConfiguration.animationSpec: FiniteAnimationSpec<Offset> get() = positionAnimationSpec
internal val GlassInteractionConfiguration.isStatic: Boolean get() = reducedMotion
internal val GlassInteractionConfiguration.ignoresMotionScale: Boolean get() = forceFullMotion
