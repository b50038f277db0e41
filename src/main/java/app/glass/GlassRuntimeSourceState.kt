/*
 * Pairs a drawable flag with an optional snapshot. empty() and emptyWithDrawable() each hand out
 * one shared instance, and a snapshot's own sourceState fills in both fields.
 */
package app.glass

/**
 * 运行时渲染源状态：是否有可绘制的源，以及对应的快照（可为空）。
 */
internal data class GlassRuntimeSourceState(
    val hasDrawableSource: Boolean,
    val snapshot: GlassRuntimeSourceSnapshot?,
) {
    companion object {
        private val EMPTY = GlassRuntimeSourceState(
            hasDrawableSource = false,
            snapshot = null,
        )

        private val EMPTY_WITH_DRAWABLE = GlassRuntimeSourceState(
            hasDrawableSource = true,
            snapshot = null,
        )

        fun empty(): GlassRuntimeSourceState = EMPTY

        /** 有可绘制源但尚无快照的状态。 */
        fun emptyWithDrawable(): GlassRuntimeSourceState = EMPTY_WITH_DRAWABLE
    }
}
