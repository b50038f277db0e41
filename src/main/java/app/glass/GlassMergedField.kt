package app.glass

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import kotlin.LazyThreadSafetyMode
import kotlin.ranges.coerceIn

/**
 * Per-frame merged field state: one to four glass members merged within [mergeDistancePx].
 * The derived projections ([withoutLight] / [withoutOptical] / [withoutRefraction] /
 * [withoutExtras]) are computed lazily and cached per instance.
 */
data class GlassMergedField(
    val members: List<GlassMergedMember>,
    /** mergeDistance in pixels — render parameter for SDF merge region */
    val mergeDistancePx: Float,
    /** opticalSize — must be finite and non-negative */
    val opticalSize: Size
) {
    companion object {
        @JvmField
        var constructionCount: Int = 0
    }

    init {
        // The cap of four matches the fixed four-slot uniform buffers that applyFieldUniforms
        // fills (16 floats = 4 members × 4 values).
        require(members.size in 1..4) {
            "A merged field needs 1 to 4 members, was ${members.size}"
        }
        requireFiniteNonNegative("mergeDistancePx", mergeDistancePx)
        require(
            opticalSize.width.isFinite() && opticalSize.height.isFinite() &&
                opticalSize.width >= 0f && opticalSize.height >= 0f
        ) { "opticalSize must be finite and non-negative" }
    }

    /** True when every member's background color is fully opaque. */
    val allFullyOpaque: Boolean get() = members.all { it.backgroundColor.alpha == 1f }

    /** True when any member's background color has a non-zero alpha. */
    val anyActive: Boolean get() = members.any { it.backgroundColor.alpha > 0f }

    /** True when any member has a non-default parameter. */
    val anyNonDefault: Boolean get() = members.any { it.hasNonDefaultParams }

    // Derived views, computed once per instance. A strip that finds nothing to
    // change returns `this` itself.
    private val lightFreeLazy by lazy(LazyThreadSafetyMode.NONE) { stripLightOffsets() }
    /**
     * LazyThreadSafetyMode.NONE does no locking, so these views must only be first read from one
     * thread at a time.
     */
    private val opticalFreeLazy by lazy(LazyThreadSafetyMode.NONE) { stripOpticalOffsets() }
    private val refractionFreeLazy by lazy(LazyThreadSafetyMode.NONE) { stripLightAndOptical() }
    private val extrasFreeLazy by lazy(LazyThreadSafetyMode.NONE) { stripExtras() }

    /** Resets per-member light data (position, radius, intensity) to defaults. */
    fun withoutLight(): GlassMergedField = lightFreeLazy

    /** Resets per-member optical data (position, radius, refraction multiplier,
     *  white point delta) to defaults. */
    fun withoutOptical(): GlassMergedField = opticalFreeLazy

    /** Resets per-member light and optical data to defaults in one pass. */
    fun withoutRefraction(): GlassMergedField = refractionFreeLazy

    /** Clears each member's `fallbackBaseColor`. */
    fun withoutExtras(): GlassMergedField = extrasFreeLazy

    /** Drops light kinds 1-2 (lightPosition/Radius/Intensity). */
    private fun stripLightOffsets(): GlassMergedField {
        // Returning this when nothing changes keeps identity, so callers can compare with === and
        // no copy is allocated.
        if (members.all {
            it.lightPosition == Offset.Zero && it.lightRadius == 0f &&
            it.lightIntensity == 0f
        }) return this
        val stripped = members.map { m ->
            m.copy(lightPosition = Offset.Zero, lightRadius = 0f,
                lightIntensity = 0f)
        }
        // Building a new instance reruns the init checks; the copied fields keep their validated
        // values.
        return GlassMergedField(stripped, mergeDistancePx, opticalSize)
    }

    /** Drops standalone-shader per-member data to defaults. */
    private fun stripOpticalOffsets(): GlassMergedField {
        if (members.all { it.opticalPosition == Offset.Zero && it.opticalRadius == 0f &&
            it.refractionMultiplier == 1f && it.whitePointDelta == 0f }) return this
        val stripped = members.map { m ->
            m.copy(opticalPosition = Offset.Zero, opticalRadius = 0f,
                refractionMultiplier = 1f, whitePointDelta = 0f)
        }
        return GlassMergedField(stripped, mergeDistancePx, opticalSize)
    }

    /** Strips light + standalone-shader data in one pass. */
    private fun stripLightAndOptical(): GlassMergedField {
        if (members.all { it.lightPosition == Offset.Zero && it.lightRadius == 0f &&
            it.lightIntensity == 0f && it.opticalPosition == Offset.Zero &&
            it.opticalRadius == 0f && it.refractionMultiplier == 1f && it.whitePointDelta == 0f }) return this
        val stripped = members.map { m ->
            m.copy(lightPosition = Offset.Zero, lightRadius = 0f, lightIntensity = 0f,
                opticalPosition = Offset.Zero, opticalRadius = 0f,
                refractionMultiplier = 1f, whitePointDelta = 0f)
        }
        return GlassMergedField(stripped, mergeDistancePx, opticalSize)
    }

    private fun stripExtras(): GlassMergedField {
        // Same contract as the other strips: an unchanged field is returned as is.
        if (members.all { it.fallbackBaseColor == null }) return this
        val stripped = members.map { m ->
            m.copy(fallbackBaseColor = null)
        }
        return GlassMergedField(stripped, mergeDistancePx, opticalSize)
    }

    /** Per-member smooth-step weights for standalone mode, from each member's
     *  smallest distance to any other member. */
    fun computeSmoothStepWeights(): FloatArray = FloatArray(members.size) { fi ->
        if (members.size == 1) 1f
        else if (mergeDistancePx == 0f) 0f
        else {
            // A single member gets weight 1 and a zero merge distance gets 0, so this branch never
            // divides by zero.
            val ra = members[fi].rect
            // Starts at +infinity; with two or more members at least one other rect always lowers
            // it.
            val minGap = (0 until members.size).fold(Float.POSITIVE_INFINITY) { acc, oi ->
                if (oi == fi) acc else minOf(acc, ItemMerger.boundsDistance(ra, members[oi].rect))
            }
            // Worked example with mergeDistancePx = 20: gap 10 → t = 0 → weight 0, gap 15 → t =
            // 0.5 → 0.5, gap 20 or more → 1.
            val t = ((minGap - mergeDistancePx / 2f) / (mergeDistancePx / 2f)).coerceIn(0f, 1f)
            // Quintic smootherstep
            t * t * t * (t * (t * 6f - 15f) + 10f)
        }
    }

    /**
     * Per-member smoothing radius in pixels.
     *
     * Each member is compared with the members before it: the deepest overlap,
     * normalized by the smaller rect's min dimension, reduces the merge distance.
     */
    fun computeSmoothing(): FloatArray = FloatArray(members.size) { fi ->
        val rectA = members[fi].rect
        // Member 0 has no earlier members, so it always keeps the full mergeDistancePx.
        var smoothFactor = 0f
        for (oj in 0 until fi) {
            val rectB = members[oj].rect
            // Signed separation per axis; the larger one is negative only when the rects overlap
            val dxR = maxOf(rectA.left - rectB.right, rectB.left - rectA.right)
            val dyB = maxOf(rectA.top - rectB.bottom, rectB.top - rectA.bottom)
            // The larger per-axis separation decides: rects apart on either axis give a value of
            // zero or more and no smoothing reduction.
            val valleyDepth = maxOf(dxR, dyB)  // negative = inside
            // Normalized penetration ∈ [0,1], 0=just touching, 1=full overlap
            val penetration = if (valleyDepth < 0f) {
                (-valleyDepth / minOf(rectA.minDimension, rectB.minDimension)).coerceIn(0f, 1f)
            } else 0f
            // Smoothstep p * p * (3 - 2 * p):
            //    - Touching (p=0) → 0 (no smoothing, sharp edge)
            //    - Full overlap (p=1) → 1 (maximum smoothing)
            smoothFactor = maxOf(smoothFactor, penetration * penetration * (3f - 2f * penetration))
        }
        // Example: two 100×40 rects at the same height overlapping by 10 px: depth −10, p = 10/40
        // = 0.25, factor 0.15625, so 20 px becomes 16.875 px.
        mergeDistancePx * (1f - smoothFactor)
    }

    /** Scales all member geometry, the merge distance and the optical size by [factor]. */
    fun scale(factor: Float): GlassMergedField = GlassMergedField(
        members.map { m ->
            m.copy(
                rect = scaleRect(m.rect, factor),
                cornerRadii = scaleCornerRadii(m.cornerRadii, factor),
                lightPosition = m.lightPosition * factor,
                lightRadius = m.lightRadius * factor,
                opticalPosition = m.opticalPosition * factor,
                opticalRadius = m.opticalRadius * factor,
                layoutRect = scaleRect(m.layoutRect, factor)
            )
        },
        mergeDistancePx * factor,
        opticalSize * factor
    )
}

private fun scaleCornerRadii(radii: CornerRadii, factor: Float): CornerRadii = radii * factor
