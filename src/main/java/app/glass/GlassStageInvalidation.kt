package app.glass

/**
 * Per-stage invalidation flags computed from stage-input diffs.
 * [EMPTY] stands for "nothing to update".
 */
data class GlassStageInvalidation(
    val blur: Boolean,
    val depth: Boolean,
    val optical: Boolean,
    val detail: Boolean,
    val rim: Boolean,
) {
    companion object {
        /**
         * invalidationOf returns this shared instance whenever every flag is false.
         */
        val EMPTY = GlassStageInvalidation(false, false, false, false, false)
    }
}
