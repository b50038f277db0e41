/*
 * Maps a performance mode to damping sqrt(0.25 + 0.75 × fraction): fraction 0 gives 0.5, fraction
 * 1 gives 1.
 */
package app.glass

import app.PerformanceMode
import kotlin.math.sqrt

internal fun computeDamping(mode: PerformanceMode): Float = when (mode) {
    PerformanceMode.Automatic -> computeDamping(PerformanceMode.resolveAutomatic())
    is PerformanceMode.Scaled -> sqrt(0.25f + 0.75f * mode.fraction)
}
