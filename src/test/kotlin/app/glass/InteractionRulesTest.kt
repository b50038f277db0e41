/*
 * Checks the interaction rules without a scene. createLightingState picks, for each animated
 * target, the response of the highest-ranked active state whose slot sets that target. resolveSpec
 * picks the animation spec for a change between two such results. resolveMotionFlags maps a motion
 * preference and a system scale to a pair of flags. The slots carry distinct lighting values, so
 * the resolved value shows which slot won.
 */
package app.glass

import androidx.compose.animation.core.tween
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

/**
 * A null lighting or scale leaves that target without a response in the slot; only scaleX is ever
 * set here.
 */
private fun slot(revision: Long, lighting: Float?, scale: Float? = null) = GlassInteractionSlot(
    revision,
    GlassInteractionResponse(lightingIntensity = lighting?.let(::GlassResponseValue), scaleX = scale?.let(::GlassResponseValue)),
)

/**
 * Lighting values 0.1, 0.2 and 0.3 tell focused, hovered and pressed apart in a result.
 */
private val allSlots = GlassInteractionSlots(focused = slot(1, 0.1f), hovered = slot(2, 0.2f), pressed = slot(3, 0.3f))

class InteractionRulesTest {
    // Returns the winning state of the lighting target and its resolved value.
    private fun lighting(signals: GlassInteractionSignals, slots: GlassInteractionSlots = allSlots) =
        createLightingState(slots, signals).lightingIntensity.let { it.state to it.resolvedIdentity }

    @Test
    fun pressedOutranksHoveredWhichOutranksFocused() {
        val all = GlassInteractionSignals(sourceHovered = true, sourceFocused = true, sourcePressed = true)
        assertEquals(InteractionState.Pressed to 0.3f, lighting(all))
        // A raw signal counts like the source one: rawPressed alone wins as pressed, and
        // rawHovered outranks sourceFocused.
        assertEquals(InteractionState.Pressed to 0.3f, lighting(GlassInteractionSignals(rawPressed = true)))
        assertEquals(InteractionState.Hovered to 0.2f, lighting(all.copy(sourcePressed = false)))
        assertEquals(InteractionState.Hovered to 0.2f, lighting(GlassInteractionSignals(rawHovered = true, sourceFocused = true)))
        assertEquals(InteractionState.Focused to 0.1f, lighting(GlassInteractionSignals(sourceFocused = true)))
    }

    @Test
    fun withoutAnActiveResponseEachTargetKeepsItsRestingValue() {
        val none = createLightingState(allSlots, GlassInteractionSignals())
        // With no active state, lighting rests at 0, and the refraction multiplier and scale rest
        // at 1.
        assertEquals(null to 0f, none.lightingIntensity.state to none.lightingIntensity.resolvedIdentity)
        assertEquals(1f, none.refractionMultiplier.resolvedIdentity)
        assertEquals(1f, none.scaleX.resolvedIdentity)
        // A pressed slot without a lighting response leaves lighting with the hovered one, and a
        // missing pressed slot does the same.
        val pressedScaleOnly = allSlots.copy(pressed = slot(3, null, scale = 0.9f))
        val pressedAndHovered = GlassInteractionSignals(sourceHovered = true, sourcePressed = true)
        // Targets resolve one by one: here lighting falls to hovered while scaleX takes the
        // pressed 0.9.
        val targets = createLightingState(pressedScaleOnly, pressedAndHovered)
        assertEquals(InteractionState.Hovered, targets.lightingIntensity.state)
        assertEquals(InteractionState.Pressed to 0.9f, targets.scaleX.state to targets.scaleX.resolvedIdentity)
        assertEquals(InteractionState.Hovered to 0.2f, lighting(pressedAndHovered, allSlots.copy(pressed = null)))
    }

    @Test
    fun anEnteringStateAnimatesWithItsToSpecAndALeavingOneWithItsFromSpec() {
        val toSpec = tween<Float>(100)
        val fromSpec = tween<Float>(300)
        val pressSlot = GlassInteractionSlot(3, GlassInteractionResponse(lightingIntensity = GlassResponseValue(0.3f, toSpec, fromSpec)))
        val slots = GlassInteractionSlots(pressed = pressSlot)
        val idle = GlassInteractionSignals()
        val pressed = GlassInteractionSignals(sourcePressed = true)
        val rest = createLightingState(slots, idle).lightingIntensity
        val press = createLightingState(slots, pressed).lightingIntensity
        // Entering pressed from rest uses the pressed slot's to spec, 100 ms, and leaving uses its
        // from spec, 300 ms; an unchanged state gives null.
        assertSame(toSpec, resolveSpec(rest, press, slots, slots, idle, pressed))
        assertSame(fromSpec, resolveSpec(press, rest, slots, slots, pressed, idle))
        assertNull(resolveSpec(press, press, slots, slots, pressed, pressed))
    }

    @Test
    fun motionFlagsFollowThePreferenceAndAZeroSystemScaleReduces() {
        // The first flag is set for Reduced and for System at scale 0, the second only for Full at
        // scale 0, and System at 0.5 sets neither.
        assertEquals(true to false, resolveMotionFlags(MotionPreference.Reduced, 1f))
        assertEquals(false to true, resolveMotionFlags(MotionPreference.Full, 0f))
        assertEquals(true to false, resolveMotionFlags(MotionPreference.System, 0f))
        assertEquals(false to false, resolveMotionFlags(MotionPreference.System, 0.5f))
    }
}
