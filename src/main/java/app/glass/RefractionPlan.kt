/*
 * Checks packed layer sizes against fixed limits and finds the largest refraction scale, up to a
 * target, whose retained plan stays within budget. The caller's plan function builds a plan for a
 * scale and is called many times during the search. The search starts at a floor of 0.25 or the
 * target, whichever is lower. When the blur topology at the floor differs from the one at the
 * target, bisection over float bit patterns finds where it changes. A budget search then runs on
 * each range that keeps one topology, and the largest result wins.
 */
package app.glass

/** True when both packed dimensions are in 1..4096 and their area is within budget. */
internal fun isValidPackedSize(packedSize: Long): Boolean {
    // Width sits in the high 32 bits and height in the low 32; for example, 4096 by 4096 gives
    // 16,777,216, exactly on the area limit, and passes.
    val width = (packedSize ushr 32).toInt()
    val height = (packedSize and 0xFFFFFFFFL).toInt()

    return width in 1..4096 &&
        height in 1..4096 &&
        width.toLong() * height <= 16_777_216L
}

/**
 * Resolves the highest refraction scale up to [targetScale] whose plan stays
 * within budget, searching each blur topology range separately.
 */
internal fun planRefraction(
    targetScale: Float,
    initialPlan: GlassRetainedLayerPlan? = null,
    plan: (Float) -> GlassRetainedLayerPlan
): RefractionResult {

    // NaN, infinite, zero and negative scales fail before any plan is built.
    if (!targetScale.isFinite() || targetScale <= 0f) {
        return RefractionResult.Fallback(RefractionFailure.InvalidGeometry)
    }

    // A plan the caller already built for the target is reused instead of being built again.
    val targetPlan = initialPlan ?: plan(targetScale)
    if (targetPlan.isWithinBudget) {
        return RefractionResult.Runtime(targetScale, targetPlan)
    }
    if (targetPlan.isGeometryInvalid) {
        return RefractionResult.Fallback(RefractionFailure.InvalidGeometry)
    }

    // For example, a target of 2f searches down to 0.25f, while a target of 0.1f uses 0.1f itself
    // as the floor.
    val safetyLowerBound = minOf(targetScale, 0.25f)
    val lowerScalePlan = plan(safetyLowerBound)
    // Splitting at the topology change means each bisection runs over a range whose two ends share
    // one blur topology.
    val candidates = if (classifyRefraction(lowerScalePlan) == classifyRefraction(targetPlan)) {
        listOf(searchRuntimeScale(safetyLowerBound, lowerScalePlan, targetScale, targetPlan, plan))
    } else {
        val crossover = bisectTransition(safetyLowerBound, lowerScalePlan, targetScale, targetPlan, plan)
        listOf(
            searchRuntimeScale(
                safetyLowerBound,
                lowerScalePlan,
                crossover.belowScale,
                crossover.belowPlan,
                plan
            ),
            searchRuntimeScale(crossover.aboveScale, crossover.abovePlan, targetScale, targetPlan, plan)
        )
    }
    val activePlan = candidates
        .filterNotNull()
        .maxByOrNull(RefractionResult.Runtime::scaleFactor)
    // The failure reason comes from the floor plan: its geometry check decides between
    // InvalidGeometry and ExceedsLimits.
    return activePlan ?: lowerScalePlan.fallbackFor()
}

private fun bisectTransition(
    lowerScale: Float,
    lowerPlan: GlassRetainedLayerPlan,
    upperScale: Float,
    upperPlan: GlassRetainedLayerPlan,
    plan: (Float) -> GlassRetainedLayerPlan
): BlurTopologyTransition {
    val lowerMode = classifyRefraction(lowerPlan)
    // For positive floats, the bit patterns sort in the same order as the values, so integer
    // bisection ends on two adjacent representable floats.
    var low = lowerScale.toBits()
    var high = upperScale.toBits()
    var belowPlan = lowerPlan
    var abovePlan = upperPlan

    // When the loop stops, low still has the lower mode and high has a different one.
    while (high - low > 1) {
        val middle = low + (high - low) / 2
        val middlePlan = plan(Float.fromBits(middle))
        if (classifyRefraction(middlePlan) == lowerMode) {
            low = middle
            belowPlan = middlePlan
        } else {
            high = middle
            abovePlan = middlePlan
        }
    }
    return BlurTopologyTransition(
        belowScale = Float.fromBits(low),
        belowPlan = belowPlan,
        aboveScale = Float.fromBits(high),
        abovePlan = abovePlan
    )
}

private fun searchRuntimeScale(
    safeScale: Float,
    safePlan: GlassRetainedLayerPlan,
    unsafeScale: Float,
    unsafePlan: GlassRetainedLayerPlan,
    plan: (Float) -> GlassRetainedLayerPlan
): RefractionResult.Runtime? {
    // A range whose lower end is already over budget yields no candidate.
    if (!safePlan.isWithinBudget) return null
    if (unsafePlan.isWithinBudget) {
        return RefractionResult.Runtime(unsafeScale, unsafePlan)
    }

    var low = safeScale
    var lowPlan = safePlan
    var high = unsafeScale
    // Sixteen halvings narrow a range of 0.25 to 2 down to about 0.000027; low always stays within
    // budget.
    repeat(16) {
        val middle = (low + high) * 0.5f
        val middlePlan = plan(middle)
        if (middlePlan.isWithinBudget) {
            low = middle
            lowPlan = middlePlan
        } else {
            high = middle
        }
    }
    return RefractionResult.Runtime(low, lowPlan)
}

/**
 * Geometry is invalid when the plan has no layers but is not allowed to be empty, or when its area
 * cannot be computed.
 */
private val GlassRetainedLayerPlan.isGeometryInvalid: Boolean
    get() = (!allowsEmpty && layers.isEmpty()) || computeArea() == null

private fun GlassRetainedLayerPlan.fallbackFor(): RefractionResult.Fallback = RefractionResult.Fallback(
    if (isGeometryInvalid) {
        RefractionFailure.InvalidGeometry
    } else {
        RefractionFailure.ExceedsLimits
    }
)

/** Classifies the blur topology of a retained plan. */
private fun classifyRefraction(plan: GlassRetainedLayerPlan): GlassRenderMode = when {
    // Without Blurred layers the mode is None, even if BlurHorizontal layers are present.
    plan.layers.none { it.kind == GlassLayerKind.Blurred } -> GlassRenderMode.None
    plan.layers.any { it.kind == GlassLayerKind.BlurHorizontal } -> GlassRenderMode.Full
    else -> GlassRenderMode.Native
}
