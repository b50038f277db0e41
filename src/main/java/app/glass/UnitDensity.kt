package app.glass

import androidx.compose.ui.MotionDurationScale as u

/**
 * Shared instance whose scaleFactor is always 1f; it holds no state.
 */
internal object UnitDensity : u {
    override val scaleFactor: Float = 1f
}
