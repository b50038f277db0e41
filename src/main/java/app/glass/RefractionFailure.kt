package app.glass

/**
 * Reasons why refraction may fall back.
 */
internal enum class RefractionFailure {
    /** The scale or the plan geometry is invalid */
    InvalidGeometry,
    /** The plan does not fit within the render budget */
    ExceedsLimits
}
