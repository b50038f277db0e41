/*
 * Chooses the render-quality fraction used for glass layers.
 */
package app

/**
 * How much rendering quality a glass element trades for speed: [Scaled] renders its layers at
 * a fraction of full quality, [Automatic] lets the library choose.
 */
sealed interface PerformanceMode {
    data object Automatic : PerformanceMode

    data class Scaled(val fraction: Float) : PerformanceMode {
        init {
            // A fraction outside 0 to 1, NaN included, throws IllegalArgumentException at
            // construction.
            require(fraction in 0f..1f) { "fraction must be in 0..1, was $fraction" }
        }
    }

    companion object {
        /** Desktop renders at full quality. */
        fun resolveAutomatic(): Scaled = Scaled(1f)
    }
}
