/*
 * Immutable record of the inputs a runtime source was captured from. It is paired with a ready
 * sourceState that points back to it and always reports a drawable source.
 */
package app.glass

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import app.InputSnapshot

/**
 * 运行时依赖的采样源快照：捕获缩放、图层尺寸与偏移、输入快照、背景色和合并背景。
 */
internal data class GlassRuntimeSourceSnapshot(
    val captureScale: Float,
    val layerSize: Size,
    val layerOffset: Offset,
    val inputSnapshot: InputSnapshot,
    val backgroundColor: Color,
    val mergedBackground: GlassMergedField?,
) {
    val sourceState: GlassRuntimeSourceState = GlassRuntimeSourceState(
        hasDrawableSource = true,
        snapshot = this,
    )

    fun matchesSnapshot(
        captureScale: Float,
        layerSize: Size,
        layerOffset: Offset,
        inputSnapshot: InputSnapshot,
        backgroundColor: Color,
        mergedBackground: GlassMergedField?,
    ): Boolean {
        // captureScale uses compareTo, so NaN matches NaN while 0f and -0f differ. This check
        // compares against the arguments without building a new snapshot.
        return this.captureScale.compareTo(captureScale) == 0 &&
            this.layerSize == layerSize &&
            this.layerOffset == layerOffset &&
            this.inputSnapshot == inputSnapshot &&
            this.backgroundColor == backgroundColor &&
            this.mergedBackground == mergedBackground
    }
}
