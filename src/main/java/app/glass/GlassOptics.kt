/*
 * Describes how a glass surface bends, blurs and deepens what lies behind it, with a default for
 * every field and two presets. The init block checks every numeric field at construction.
 * Size-dependent fields use SizeSpec, which is either one fixed value or a list of size points,
 * and each point is checked the same way.
 */
package app.glass

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.GlassProgressiveBlur

data class GlassOptics(
    val refractionStrength: Float = 0.7f,
    val refractionHeightFraction: Float = 0.25f,
    val refractionDisplacement: Dp = 15.dp,
    val depth: SizeSpec<Float> = SizeSpec.Fixed(1f),
    val blurRadius: SizeSpec<Dp> = SizeSpec.Fixed(14.dp),
    val progressive: GlassProgressiveBlur? = null,
    val refractionFoldStrength: Float = 0f,
    val refractionDetailIntensity: Float = 0.76f,
    val refractionProfile: OutlineStyle = OutlineStyle.NoEdge,
) {
    /**
     * Strengths and fractions are checked against 0f..1f. Dp fields pass their raw float to the
     * non-negative check, so 15.dp is checked as 15f.
     */
    init {
        requireInRange("refractionStrength", refractionStrength, 0f..1f, "finite and in 0f..1f")
        requireInRange("refractionFoldStrength", refractionFoldStrength, 0f..1f, "finite and in 0f..1f")
        requireInRange("refractionHeightFraction", refractionHeightFraction, 0f..1f, "finite and in 0f..1f")
        requireSpecifiedNonNegative("refractionDisplacement", refractionDisplacement.value)
        requireInRange(
            "refractionDetailIntensity",
            refractionDetailIntensity,
            0f..1f,
            "finite and in 0f..1f",
        )
        // A Responsive depth is checked point by point, so one value outside 0f..1f fails the
        // whole spec. Only each point's value is checked here, not the size it is paired with.
        when (val spec = depth) {
            is SizeSpec.Fixed ->
                requireInRange("depth", spec.value, 0f..1f, "finite and in 0f..1f")
            is SizeSpec.Responsive ->
                spec.points.forEach { point ->
                    requireInRange("depth", point.value, 0f..1f, "finite and in 0f..1f")
                }
        }
        // Blur radii get the same non-negative check on the raw Dp value, for the single Fixed
        // value or for every Responsive point.
        when (val spec = blurRadius) {
            is SizeSpec.Fixed -> requireSpecifiedNonNegative("blurRadius", spec.value.value)
            is SizeSpec.Responsive ->
                spec.points.forEach { point -> requireSpecifiedNonNegative("blurRadius", point.value.value) }
        }
    }

    companion object {
        /**
         * Depth rises from 0.65 at 64.dp to 1 at 176.dp and stays 1 at 220.dp. Blur rises from
         * 20.dp to 25.dp across the same sizes, and refractionStrength keeps its 0.7f default.
         */
        val SUBTLE =
            GlassOptics(
                refractionHeightFraction = 0.15f,
                refractionDisplacement = 48.dp,
                depth = SizeSpec.Responsive(
                    OpticalSizePoint(64.dp, 0.65f),
                    OpticalSizePoint(176.dp, 1f),
                    OpticalSizePoint(220.dp, 1f),
                ),
                blurRadius = SizeSpec.Responsive(
                    OpticalSizePoint(64.dp, 20.dp),
                    OpticalSizePoint(176.dp, 24.dp),
                    OpticalSizePoint(220.dp, 25.dp),
                ),
                refractionFoldStrength = 0f,
                refractionDetailIntensity = 0f,
                refractionProfile = OutlineStyle.Edge(20.dp),
            )
        /**
         * Fixed depth and a 1.25.dp blur apply at every size. refractionFoldStrength and
         * progressive keep their defaults of 0f and null.
         */
        val STRONG =
            GlassOptics(
                refractionStrength = 0.85f,
                refractionDisplacement = 56.dp,
                refractionHeightFraction = 0.35f,
                depth = SizeSpec.Fixed(1f),
                blurRadius = SizeSpec.Fixed(1.25.dp),
                refractionDetailIntensity = 0.76f,
                refractionProfile = OutlineStyle.Edge(28.dp),
            )

        // The style presets name SUBTLE the base optics and STRONG the regular (clear) optics.
        internal val Base: GlassOptics get() = SUBTLE

        /**
         * Like Base, this is a getter that returns the preset itself, so Regular is the same
         * instance as STRONG.
         */
        internal val Regular: GlassOptics get() = STRONG
    }
}
