package app.glass

import androidx.compose.ui.MotionDurationScale

/**
 * Shared instance whose scaleFactor is always 1f; it holds no state.
 */
internal object UnitDensity : MotionDurationScale {
    override val scaleFactor: Float = 1f
}
