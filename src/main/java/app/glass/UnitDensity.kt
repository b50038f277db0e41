package app.glass

import androidx.compose.e.u

/**
 * Shared instance whose a is always 1f; it holds no state.
 */
internal object UnitDensity : u {
    override val a: Float = 1f
}
