package app.glass

import kotlin.math.ceil
import kotlin.math.exp
import kotlin.math.sqrt

/**
 * One-axis final-resolution taps and the center weight of a Gaussian blur.
 * Each tap stands for a band of distances: its offset is the weighted centroid
 * of the band and its weight the band's summed Gaussian. The center and both
 * sides together are normalized to one.
 */
data class SemanticBlurKernel(
    val centerWeight: Float,
    val taps: List<Tap>,
) {
    /**
     * Each tap stands for a mirrored pair, so its weight counts once per side: the center plus
     * twice every tap weight sums to one.
     */
    data class Tap(val offsetPx: Float, val weight: Float)

    /** Discrete spatial variance of all off-center taps on one axis. */
    fun spreadVariance(): Float =
        taps.sumOf { 2.0 * it.weight * it.offsetPx * it.offsetPx }.toFloat()

    companion object {
        /** Sigma for a radius: a linear ramp plus a boost that saturates at one pixel. */
        fun sigmaFromRadius(effectiveRadiusPx: Float): Float {
            // The boost grows linearly up to a one-pixel radius and then stays at 0.5; e.g. radius
            // 0.5 gives 0.289 + 0.25 ≈ 0.54, radius 3 gives 1.732 + 0.5 ≈ 2.23.
            val r = effectiveRadiusPx.coerceIn(0f, 1f)
            return (effectiveRadiusPx * 0.57735f + 0.5f * r)
        }

        fun kernelForRadius(radiusPx: Float): SemanticBlurKernel {
            // NaN, infinite, zero and negative radii all yield the identity kernel with no taps.
            if (!radiusPx.isFinite() || radiusPx <= 0f)
                return SemanticBlurKernel(1f, emptyList())
            // One tap at offset 1 with spread/2 per side keeps the variance at radius squared;
            // e.g. 0.5 gives center 0.75 and 0.125 per side.
            if (radiusPx <= 0.5f) {
                val spread = radiusPx * radiusPx
                return SemanticBlurKernel(1f - spread, listOf(Tap(1f, spread * 0.5f)))
            }

            // Distances reach three times the radius; e.g. 2.0 covers distances 1 to 6.
            val tapCount = ceil(radiusPx * 3f).toInt().coerceAtLeast(1)
            // Bands span at least two distances and widen by one for every 20 more; e.g. 6
            // distances give three taps of width 2.
            val bandWidth = maxOf(2, ceil(tapCount / 20.0).toInt())
            val centerWeight = gaussian(0.0, radiusPx)
            val taps = buildList {
                var firstDistance = 1
                while (firstDistance <= tapCount) {
                    // The last band may be narrower when the band width does not divide the
                    // distance count.
                    val lastDistance = minOf(firstDistance + bandWidth - 1, tapCount)
                    val bandWidthUnits = lastDistance - firstDistance + 1
                    // Sample each band at up to eight evenly spaced points; the
                    // weighted centroid of those samples becomes the tap offset.
                    val sampleCount = minOf(bandWidthUnits, 8)
                    val subWidth = bandWidthUnits.toDouble() / sampleCount
                    var bandWeight = 0.0
                    var weightedOffset = 0.0
                    repeat(sampleCount) { sample ->
                        val center = firstDistance - 0.5 + (sample + 0.5) * subWidth
                        val integrated = gaussian(center, radiusPx) * subWidth
                        bandWeight += integrated
                        weightedOffset += center * integrated
                    }
                    // Every sample is a positive Gaussian value, so bandWeight is never zero here.
                    add(Tap((weightedOffset / bandWeight).toFloat(), bandWeight.toFloat()))
                    firstDistance = lastDistance + 1
                }
            }

            // Taps are doubled because each one is applied on both sides of the center.
            val total = centerWeight + 2.0 * taps.sumOf { it.weight.toDouble() }
            val direct = SemanticBlurKernel(
                centerWeight = (centerWeight / total).toFloat(),
                taps = taps.map { tap -> tap.copy(weight = (tap.weight / total).toFloat()) },
            )

            // For small radii, rescale the offsets so that the discrete spread
            // variance matches the squared radius.
            if (radiusPx > 2f) return direct
            // Scaling offsets by phase scales the variance by phase squared while the weights stay
            // fixed, so the result's spreadVariance equals radiusPx squared.
            val phase = radiusPx / sqrt(direct.spreadVariance())
            return direct.copy(
                centerWeight = direct.centerWeight,
                taps = direct.taps.map { it.copy(offsetPx = it.offsetPx * phase) },
            )
        }

        // The Gaussian is left unnormalized; dividing by the total afterwards cancels any constant
        // factor.
        private fun gaussian(distance: Double, sigma: Float): Double {
            val unit = distance / sigma
            return exp(-0.5 * unit * unit)
        }
    }
}
