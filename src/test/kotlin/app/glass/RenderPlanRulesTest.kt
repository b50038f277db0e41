/*
 * Exercises two planners. planRefraction checks a target scale, asks a caller-supplied lambda for
 * a layer plan at trial scales, and returns either a Runtime result with the chosen scale and plan
 * or a Fallback with a failure reason. diffInvalidation and diffInvalidationWithConfig compare old
 * and new stage inputs and return which glass stages must be redrawn. Small builders make the
 * sizes and inputs: a packed size holds width and height in one Long, and widthAt sizes a layer so
 * it fits the 4096-pixel side limit only up to a chosen scale.
 */
package app.glass

import app.glass.GlassLayerKind.BlurHorizontal
import app.glass.GlassLayerKind.Blurred
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assertions.fail
import org.junit.jupiter.api.Test
import kotlin.math.ceil

/**
 * Width goes in the high 32 bits and height in the low 32; masking the height keeps a negative
 * height from sign-extending over the width bits. For example, packed(4096, 1) is
 * 0x0000_1000_0000_0001.
 */
private fun packed(width: Int, height: Int) = (width.toLong() shl 32) or (height.toLong() and 0xFFFFFFFFL)

/** A plan of one-pixel-high layers of [width], one per kind. */
private fun planOf(width: Int, vararg kinds: GlassLayerKind) =
    GlassRetainedLayerPlan(kinds.map { GlassRetainedLayer(it, packed(width, 1)) })

/** The width of a layer that just fits at [fitsUpTo] times the width limit, at [scale]. */
private fun widthAt(scale: Float, fitsUpTo: Float) = ceil(scale / fitsUpTo * 4096).toInt()

/**
 * Unwraps the scale the planner settled on, failing the test unless the result is Runtime and its
 * plan reports being within budget.
 */
private fun runtimeScale(result: RefractionResult): Float {
    assertTrue(result is RefractionResult.Runtime, "expected a runtime result, got $result")
    val runtime = result as RefractionResult.Runtime
    assertTrue(runtime.plan.isWithinBudget)
    return runtime.scaleFactor
}

class RefractionPlanRulesTest {
    @Test
    fun packedSizesNeedBothSidesIn1To4096() {
        assertTrue(isValidPackedSize(packed(1, 1)))
        assertTrue(isValidPackedSize(packed(4096, 4096)))
        // Zero, 4097 and a negative width (Int.MIN_VALUE + 1 shifted into the high bits) are each
        // rejected; the hex form in the message shows which packed value failed.
        for (size in listOf(packed(0, 1), packed(1, 0), packed(4097, 1), packed(1, 4097), packed(Int.MIN_VALUE + 1, 1))) {
            assertFalse(isValidPackedSize(size), "size ${size.toString(16)}")
        }
    }

    @Test
    fun onlyAnApiLevelAtTheMaterialMinimumIsCompatible() {
        assertTrue(GlassApiLevel.MaterialMinimum.isCompatible())
        assertFalse(GlassApiLevel.Unsupported.isCompatible())
    }

    @Test
    fun aBadTargetScaleFallsBackBeforeAnyPlanIsBuilt() {
        // The planner lambda calls fail(), so these cases also prove the scale is rejected before
        // any plan is requested.
        for (scale in listOf(Float.NaN, 0f, -1f, Float.POSITIVE_INFINITY)) {
            assertEquals(
                RefractionResult.Fallback(RefractionFailure.InvalidGeometry),
                planRefraction(scale) { fail("planned for $scale") },
            )
        }
    }

    @Test
    fun aTargetWithinBudgetRunsAtTheTargetReusingTheGivenPlan() {
        val plan = planOf(100, Blurred)
        assertEquals(RefractionResult.Runtime(2f, plan), planRefraction(2f) { plan })
        // When a plan for the target is passed as the second argument, the result reuses it and
        // the lambda is never called.
        assertEquals(RefractionResult.Runtime(1f, plan), planRefraction(1f, plan) { fail("planned again") })
    }

    @Test
    fun anOverBudgetTargetBacksOffToTheHighestScaleThatFits() {
        // The width fits only up to scale 0.5, so the 1.0 target is over budget; the search must
        // land at or just below 0.5, within 2e-5, not merely at some lower scale that also fits.
        val scale = runtimeScale(planRefraction(1f) { planOf(widthAt(it, 0.5f), Blurred) })
        assertTrue(scale <= 0.5f && scale > 0.5f - 2e-5f, "scale $scale")
    }

    @Test
    fun eachBlurTopologyIsSearchedOnItsOwn() {
        // Below 0.4 the plan blurs in one pass and fits up to 0.3; from 0.4 on it blurs in two passes
        // and fits up to 0.42, which is the highest fitting scale.
        val scale = runtimeScale(
            planRefraction(1f) { s ->
                if (s < 0.4f) planOf(widthAt(s, 0.3f), Blurred) else planOf(widthAt(s, 0.42f), Blurred, BlurHorizontal)
            },
        )
        // A result near 0.3 would mean the search stopped in the one-pass topology; the lower
        // bound of 0.42 - 2e-5 rules that out.
        assertTrue(scale <= 0.42f + 1e-6f && scale > 0.42f - 2e-5f, "scale $scale")
    }

    @Test
    fun nothingFittingFallsBackWithTheReasonOfThePlan() {
        // The planner ignores the scale and always returns a 5000-wide layer, so no scale fits and
        // the reason is ExceedsLimits.
        assertEquals(
            RefractionResult.Fallback(RefractionFailure.ExceedsLimits),
            planRefraction(1f) { planOf(5000, Blurred) },
        )
        // An empty plan and a plan whose only layer has zero height both report InvalidGeometry as
        // the fallback reason.
        for (plan in listOf(GlassRetainedLayerPlan(emptyList()), GlassRetainedLayerPlan(listOf(GlassRetainedLayer(Blurred, packed(10, 0)))))) {
            assertEquals(RefractionResult.Fallback(RefractionFailure.InvalidGeometry), planRefraction(1f) { plan })
        }
        // The target is only too large; the reason comes from the lower-bound plan, which is empty.
        assertEquals(
            RefractionResult.Fallback(RefractionFailure.InvalidGeometry),
            planRefraction(1f) { s -> if (s == 1f) planOf(5000, Blurred) else GlassRetainedLayerPlan(emptyList()) },
        )
    }
}

/**
 * Every stage has an input by default; blur, detail and rim may be null to mark that stage as
 * absent, while depth and optical always have a value.
 */
private fun inputs(blur: Any? = "blur", depth: Float = 1f, optical: Any = "optical", detail: Any? = "detail", rim: Any? = "rim") =
    GlassStageInputs(blur, depth, optical, detail, rim, opticalInteraction = null)

/**
 * Every flag defaults to false, so a test names only the stages it expects to be redrawn.
 */
private fun stages(blur: Boolean = false, depth: Boolean = false, optical: Boolean = false, detail: Boolean = false, rim: Boolean = false) =
    GlassStageInvalidation(blur, depth, optical, detail, rim)

/**
 * Every stage defaults to available, so a test names only the ones switched off.
 */
private fun available(blur: Boolean = true, depth: Boolean = true, optical: Boolean = true, detail: Boolean = true, rim: Boolean = true) =
    GlassStageAvailability(blur, depth, optical, detail, rim)

class InvalidationRulesTest {
    @Test
    fun theFirstDiffRedrawsEveryStageThatHasInputs() {
        // A null previous input counts as the first frame.
        assertEquals(stages(true, true, true, true, true), diffInvalidation(null, inputs(), false))
        // With blur, detail and rim absent, only depth and optical remain to draw.
        assertEquals(stages(depth = true, optical = true), diffInvalidation(null, inputs(blur = null, detail = null, rim = null), false))
    }

    @Test
    fun unchangedInputsInvalidateNothing() {
        // assertSame requires the shared EMPTY instance, not merely an equal value, when nothing
        // changed, with or without the availability config.
        assertSame(GlassStageInvalidation.EMPTY, diffInvalidation(inputs(), inputs(), false))
        assertSame(GlassStageInvalidation.EMPTY, diffInvalidationWithConfig(inputs(), inputs(), false, available()))
    }

    @Test
    fun aChangeRedrawsItsStageAndTheStagesThatDependOnIt() {
        val before = inputs()
        // A blur change cascades to depth and optical; a depth change reaches only optical;
        // optical, detail and rim changes touch only themselves.
        assertEquals(stages(blur = true, depth = true, optical = true), diffInvalidation(before, inputs(blur = "blur2"), false))
        // A removed blur is not redrawn, but what depended on it is.
        assertEquals(stages(depth = true, optical = true), diffInvalidation(before, inputs(blur = null), false))
        assertEquals(stages(depth = true, optical = true), diffInvalidation(before, inputs(depth = 2f), false))
        assertEquals(stages(optical = true), diffInvalidation(before, inputs(optical = "optical2"), false))
        assertEquals(stages(detail = true), diffInvalidation(before, inputs(detail = "detail2"), false))
        assertEquals(stages(rim = true), diffInvalidation(before, inputs(rim = "rim2"), false))
        // With the third argument true and no input changed, every stage except rim is
        // invalidated.
        assertEquals(stages(true, true, true, true, false), diffInvalidation(before, before, true))
    }

    @Test
    fun unavailableStagesAreRedrawnAndAnUnavailableBlurCascades() {
        val same = inputs()
        // An unavailable stage follows the same cascade as a changed one, so an unavailable blur
        // pulls in depth and optical.
        assertEquals(stages(blur = true, depth = true, optical = true), diffInvalidationWithConfig(same, same, false, available(blur = false)))
        assertEquals(stages(depth = true, optical = true), diffInvalidationWithConfig(same, same, false, available(depth = false)))
        assertEquals(stages(optical = true), diffInvalidationWithConfig(same, same, false, available(optical = false)))
        assertEquals(stages(detail = true), diffInvalidationWithConfig(same, same, false, available(detail = false)))
        assertEquals(stages(rim = true), diffInvalidationWithConfig(same, same, false, available(rim = false)))
        // Without inputs an unavailable stage has nothing to redraw.
        val bare = inputs(blur = null, detail = null, rim = null)
        assertSame(
            GlassStageInvalidation.EMPTY,
            diffInvalidationWithConfig(bare, bare, false, available(blur = false, detail = false, rim = false)),
        )
    }
}
