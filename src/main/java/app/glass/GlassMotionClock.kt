/*
 * Each getter returns UnitDensity on every read, so the three clocks can never differ in density
 * or motion scale.
 */
package app.glass

/**
 * The one unscaled motion context ([UnitDensity], a MotionDurationScale of 1) under the names its
 * users give it: GlassAnimation runs forced-full-motion animations under [GlassMotionClock], the
 * container under [GlassFrameClock], ViewportController under [MotionScaleContext.unscaled].
 */
internal val GlassMotionClock: UnitDensity get() = UnitDensity

internal val GlassFrameClock: UnitDensity get() = UnitDensity

internal object MotionScaleContext {
    val unscaled: UnitDensity get() = UnitDensity
}
