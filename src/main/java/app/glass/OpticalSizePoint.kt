package app.glass

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * A value sampled at a glass surface's shortest dimension.
 */
data class OpticalSizePoint<out T>(
    val shortestDimension: Dp,
    val value: T,
) {
    init {
        require(shortestDimension.value.isFinite()) { "shortestDimension must be finite" }
        // Zero is rejected as well as negatives. NaN, including Dp.Unspecified, and infinities are
        // already rejected by the previous check.
        require(shortestDimension > 0.dp) { "shortestDimension must be positive" }
    }
}
