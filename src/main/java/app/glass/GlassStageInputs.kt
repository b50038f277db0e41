/*
 * Per-stage inputs, used to tell whether stage programs must be rebuilt.
 */
package app.glass

internal data class GlassStageInputs(
    val blur: Any?,
    val depth: Float,
    val optical: Any,
    val detail: Any?,
    val rim: Any?,
    val opticalInteraction: GlassInteractionUniforms?,
) {
    // Compares all inputs except rim.
    fun matchesInputs(programInputs: GlassStageInputs): Boolean {
        // `compareTo` treats NaN as equal to itself and treats -0f and 0f as different, unlike
        // `==` on Float.
        return blur == programInputs.blur &&
            depth.compareTo(programInputs.depth) == 0 &&
            optical == programInputs.optical &&
            opticalInteraction == programInputs.opticalInteraction &&
            detail == programInputs.detail
    }
}
