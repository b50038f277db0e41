package app.glass

import androidx.compose.ui.unit.IntSize

/**
 * Resolved blur parameters: sample size, clamped radius, sigma and the
 * one-axis kernels.
 */
data class SemanticBlurPlan(
    val sampleSize: IntSize,
    val effectiveRadiusPx: Float,
    val sigmaPx: Float,
    /** True when the native wide blur replaces the tap kernels. */
    val usesNativeWideBlur: Boolean,
    /** Horizontal one-axis kernel. */
    val horizontalKernel: SemanticBlurKernel,
    /** Vertical one-axis kernel. */
    val verticalKernel: SemanticBlurKernel,
) {
    /**
     * True only with no native blur and no taps on either axis, e.g. for a zero or non-finite
     * radius.
     */
    val isNoOp: Boolean
        get() = !usesNativeWideBlur &&
            horizontalKernel.taps.isEmpty() &&
            verticalKernel.taps.isEmpty()

    companion object {
        fun create(
            sampleWidth: Int,
            sampleHeight: Int,
            radiusPx: Float,
            sigmaPx: Float,
            allowNativeWide: Boolean,
        ): SemanticBlurPlan {
            // Non-positive sample sizes throw IllegalArgumentException.
            require(sampleWidth > 0 && sampleHeight > 0)
            val nativeCeiling = if (allowNativeWide) 256f else 38.5f
            // A non-finite radius becomes 0; otherwise it is clamped to 0 up to the ceiling.
            val radius = radiusPx.takeIf(Float::isFinite)
                ?.coerceIn(0f, nativeCeiling)
                ?: 0f
            // The caller's sigma is kept only when the radius passed through unchanged; after
            // clamping, or for NaN, sigma is recomputed from the clamped radius.
            val sigma = if (radius == radiusPx) {
                sigmaPx.takeIf(Float::isFinite)?.coerceAtLeast(0f) ?: 0f
            } else {
                SemanticBlurKernel.sigmaFromRadius(radius)
            }
            // The native path needs both permission and a radius above 4 pixels.
            val usesNative = allowNativeWide && radius > 4f
            // Both axes share one kernel.
            val kernel = if (usesNative) {
                // The native wide blur needs no taps.
                SemanticBlurKernel(1f, emptyList())
            } else {
                // The tap kernel is built from sigma, not from the clamped radius.
                SemanticBlurKernel.kernelForRadius(sigma)
            }
            return SemanticBlurPlan(
                sampleSize = IntSize(sampleWidth, sampleHeight),
                effectiveRadiusPx = radius,
                sigmaPx = sigma,
                usesNativeWideBlur = usesNative,
                horizontalKernel = kernel,
                verticalKernel = kernel,
            )
        }
    }
}
