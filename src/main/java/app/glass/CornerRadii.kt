package app.glass

/** Explicit per-corner radii. */
data class CornerRadii(
    val topLeft: Float,
    val topRight: Float,
    val bottomRight: Float,
    val bottomLeft: Float,
) {
    /**
     * True only when all four radii equal 0f under data-class equality.
     */
    val isZero: Boolean get() = this == Zero

    companion object {
        val Zero: CornerRadii = CornerRadii(0f, 0f, 0f, 0f)

        /** [Zero] under the name the shape helpers use. */
        internal val zero: CornerRadii get() = Zero
    }
}
