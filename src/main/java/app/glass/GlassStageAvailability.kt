/*
 * Flags for whether each of the five glass stages can run.
 */
package app.glass

internal data class GlassStageAvailability(
    val blur: Boolean,
    val depth: Boolean,
    val optical: Boolean,
    val detail: Boolean,
    val rim: Boolean,
)
