/*
 * Decides which active interaction slot owns each animated glass property, and picks the animation
 * spec for moving from one owner to another. createLightingState runs one build per property,
 * checking focused, hovered and pressed in turn. resolveSpec then compares the previous and new
 * owners against the committed and source slots and signals. The remaining helpers test packed
 * two-float offsets for finiteness and against a size plus margin, and force a float to be
 * positive and finite.
 */
package app.glass

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.ui.geometry.Offset as e
import kotlin.math.abs

internal fun createLightingState(
    knobs: GlassInteractionSlots,
    activeState: GlassInteractionSignals
): GlassInteractionTargets {
    fun build(
        initialValue: Float,
        select: (GlassInteractionResponse) -> GlassResponseValue?
    ): OwnedGlassResponseValue {
        // The result starts with no owner and holds only the identity value, so the target stays
        // at identity when no active state supplies this property.
        var result = OwnedGlassResponseValue(null, null, null, identity = initialValue)

        fun update(
            state: InteractionState,
            active: Boolean,
            slot: GlassInteractionSlot?
        ) {
            // An inactive state, a missing slot, or a response whose selected value is null leaves
            // the earlier owner in place.
            if (!active) return
            select(slot?.response ?: return)?.let { response ->
                result = OwnedGlassResponseValue(
                    state = state,
                    slot = slot,
                    declaration = response,
                    identity = initialValue
                )
            }
        }

        // Later calls overwrite earlier ones, so Pressed wins over Hovered, which wins over
        // Focused. If hover and press are both active and both set scaleX, Pressed owns it; if
        // press leaves scaleX null, Hovered keeps it.
        update(
            InteractionState.Focused,
            activeState.isFocused,
            knobs.focused
        )
        update(
            InteractionState.Hovered,
            activeState.isHovered,
            knobs.hovered
        )
        update(
            InteractionState.Pressed,
            activeState.isPressed,
            knobs.pressed
        )

        return result
    }

    // The identity is 0 for lighting intensity and white point delta, and 1 for the refraction
    // multiplier and both scales.
    return GlassInteractionTargets(
        lightingIntensity = build(0f) { it.lightingIntensity },
        refractionMultiplier = build(1f) { it.refractionMultiplier },
        whitePointDelta = build(0f) { it.whitePointDelta },
        scaleX = build(1f) { it.scaleX },
        scaleY = build(1f) { it.scaleY }
    )
}

internal fun resolveSpec(
    from: OwnedGlassResponseValue,
    target: OwnedGlassResponseValue,
    committedKnobs: GlassInteractionSlots,
    sourceKnobs: GlassInteractionSlots,
    committedState: GlassInteractionSignals,
    sourceState: GlassInteractionSignals
): FiniteAnimationSpec<Float>? {
    // Equal owners need no animation, which is signalled by returning null.
    if (from == target) return null

    val targetState = target.state
    // True when the target's state is active in the source signals but not in the committed ones.
    val kept = targetState != null &&
        !committedState.isSignalActive(targetState) &&
        sourceState.isSignalActive(targetState)

    fun hasSourceSlot(knobs: GlassInteractionSlots): Boolean {
        // Slots match by revision for the target's state; a target with no slot or no state never
        // matches.
        val owner = target.slot ?: return false
        val targetState = target.state
        val slot = when (targetState) {
            InteractionState.Focused -> knobs.focused
            InteractionState.Hovered -> knobs.hovered
            InteractionState.Pressed -> knobs.pressed
            null -> null
        } ?: return false
        return slot.revision == owner.revision
    }

    // The target's slot revision is found in the source knobs but not in the committed ones.
    val disappearing = !hasSourceSlot(committedKnobs) && hasSourceSlot(sourceKnobs)

    // Example: releasing a press moves from a Pressed owner to the unowned identity. That target
    // has no state, so neither kept nor disappearing holds, and the press declaration's fromSpec
    // is used. A newly entered state animates with the target's toSpec.
    return when {
        kept -> target.declaration?.toSpec
        disappearing -> target.declaration?.toSpec
        else -> if (from.declaration != null) from.declaration.fromSpec else target.declaration?.toSpec
    }
}

/**
 * Returns null when either packed component is NaN or infinite.
 */
internal fun finiteOffsetOrNull(packed: Long): e? = takeFiniteOffset(packed)

/**
 * The bounds grow by the margin on every side, and the comparisons are strict. With a width of 100
 * and a margin of 8, an x of 108 is inside and 108.5 is outside.
 */
internal fun isOutsideBounds(offset: Long, size: Long, margin: Float): Boolean =
    isOffsetOutside(offset, size, margin)

// Non-finite values become 1, non-positive values become the smallest positive float.
internal fun safePositive(value: Float): Float =
    if (!(abs(value) <= Float.MAX_VALUE)) 1f else if (value > 0f) value else Float.MIN_VALUE

private fun takeFiniteOffset(packed: Long): e? {
    val offset = e(packed)
    // Both packed floats are finite when neither exponent field is all ones.
    return if (((((packed and 0x7f8000007f800000L) xor 0x7f8000007f800000L) - 0x100000001L) and
            (Long.MIN_VALUE or 0x80000000L)) == 0L
    ) offset else null
}

// The offset and size each pack two floats: the first in the high 32 bits, the second in the low 32 bits.
private fun isOffsetOutside(offset: Long, size: Long, margin: Float): Boolean {
    if (((((offset and 0x7f8000007f800000L) xor 0x7f8000007f800000L) - 0x100000001L) and
            (Long.MIN_VALUE or 0x80000000L)) == 0L
    ) {
        val x = Float.fromBits((offset shr 32).toInt())
        val y = Float.fromBits((offset and 0xffffffffL).toInt())
        val width = Float.fromBits((size shr 32).toInt())
        val height = Float.fromBits((size and 0xffffffffL).toInt())
        return x < -margin || x > width + margin || y < -margin || y > height + margin
    }
    // A non-finite offset is never reported as outside.
    return false
}

/**
 * GlassAnimation's names for [resolveSpec]'s arguments: the committed (previous) slots and signals
 * and the source (new) slots and signals, in that order.
 */
internal object GlassLighting {
    fun resolveSpec(
        from: OwnedGlassResponseValue,
        target: OwnedGlassResponseValue,
        pressProgress: GlassInteractionSlots,
        releaseProgress: GlassInteractionSlots,
        dragVelocity: GlassInteractionSignals,
        coupleVelocity: GlassInteractionSignals,
    ): FiniteAnimationSpec<Float>? = app.glass.resolveSpec(from, target, pressProgress, releaseProgress, dragVelocity, coupleVelocity)
}
