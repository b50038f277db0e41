package app.glass

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import kotlin.ranges.ClosedFloatingPointRange

// MARK: - Shared Validation

internal fun requireInRange(name: String, value: Float, range: ClosedFloatingPointRange<Float>, requirement: String): Float {
    // Finiteness is checked explicitly because a range with an infinite bound would otherwise
    // accept infinities.
    require(value.isFinite() && value in range) {
        "$name must be $requirement"
    }
    // Returns the value unchanged so a caller can validate inline inside an assignment.
    return value
}

internal fun requireFiniteNonNegative(name: String, value: Float): Float {
    require(value.isFinite() && value >= 0f) {
        "$name must be finite and non-negative"
    }
    return value
}

/**
 * Rejects the Dp.Unspecified sentinel as well as non-finite or negative values.
 */
internal fun requireSpecifiedNonNegative(name: String, value: Dp): Dp {
    require(value.isSpecified && value.value.isFinite() && value >= 0.dp) {
        "$name must be specified, finite, and non-negative"
    }
    return value
}

/**
 * The same check for a Dp held as its raw value in dp units.
 */
internal fun requireSpecifiedNonNegative(name: String, value: Float): Float =
    requireSpecifiedNonNegative(name, Dp(value)).value
