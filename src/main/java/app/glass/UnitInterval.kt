package app.glass

/**
 * Both ends are excluded, so 0, 1 and NaN return false.
 */
internal fun isInOpenUnitRange(value: Float): Boolean = value > 0f && value < 1f

/** The same test in extension form. */
@JvmName("isInOpenUnitRangeOf")
internal fun Float.isInOpenUnitRange(): Boolean = isInOpenUnitRange(this)

/** The same test as a call on the file's name. */
internal object UnitInterval {
    fun isInOpenUnitRange(value: Float): Boolean = app.glass.isInOpenUnitRange(value)
}
