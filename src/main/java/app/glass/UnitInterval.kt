package app.glass

/**
 * Both ends are excluded, so 0, 1 and NaN return false.
 */
internal fun isInOpenUnitRange(value: Float): Boolean = value > 0f && value < 1f
