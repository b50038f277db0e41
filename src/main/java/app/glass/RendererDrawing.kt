package app.glass

import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.unit.IntSize

/** [drawSplit] (GlassLayerDrawing.kt) under the name WrappedRenderer calls it by. */
internal object DepthDrawing {
    /** Records [layer] at [size] as [source] cross-faded into [blurred] by [progress]. */
    fun drawDepth(
        scope: DrawScope,
        layer: GraphicsLayer,
        size: IntSize,
        source: GraphicsLayer,
        blurred: GraphicsLayer,
        progress: Float,
    ) = scope.drawSplit(layer, size, source, blurred, progress)
}

/** [drawWithRimFallback] (GlassDrawUtils.kt) under the name WrappedRenderer calls it by. */
internal object RimDrawing {
    /** Records the rim into [layer]; true when [renderer]'s shader drew it. */
    fun drawRim(
        scope: DrawScope,
        layer: GraphicsLayer,
        size: IntSize,
        renderer: RimEffectSourceProvider?,
        style: GlassRimEffectKey,
        useRimShader: Boolean,
    ): Boolean = scope.drawWithRimFallback(layer, size, renderer, style, useRimShader)
}

/** [isInOpenUnitRange] (UnitInterval.kt) under the name WrappedRenderer calls it by. */
internal object AlphaMath {
    /** Strictly between 0 and 1. */
    fun isTranslucent(alpha: Float): Boolean = isInOpenUnitRange(alpha)
}
