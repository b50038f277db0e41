/*
 * Drawing and comparison helpers for glass layers. drawWithRimFallback records a layer using the
 * rim brush from a provider, draws it through tryDrawSafely, and falls back to a black fill
 * whenever no brush drew. areStylesEqual checks every listed style field except alpha, while
 * areRenderParamsEqual checks a smaller, mostly optical set and reduces some values to booleans.
 * The other helpers pick a renderer for a GlassLayer, map bounds through root coordinates and an
 * inverse scale, test shapes for square corners, and turn a motion preference into two flags.
 */
package app.glass

import androidx.compose.ui.layout.LayoutCoordinates as A
import androidx.compose.ui.layout.findRootCoordinates
import androidx.compose.foundation.shape.CornerBasedShape
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.toSize
import app.BitMasks
import app.GlassBlurProgress
import app.GlassBounds
import kotlin.math.abs

/**
 * 把边缘效果录制到图层：启用边缘效果且提供者给出画刷时用该画刷绘制，否则用纯色填充；
 * 随后按尺寸设置图层的矩形轮廓。返回是否用上了边缘画刷。
 */
internal fun DrawScope.drawWithRimFallback(
    layer: GraphicsLayer,
    size: IntSize,
    rimEffectSourceProvider: RimEffectSourceProvider?,
    rimEffectKey: GlassRimEffectKey,
    useRimEffect: Boolean,
): Boolean {
    // This is written inside the recording block and read after record returns, so the result
    // shows whether that block drew the rim brush.
    var rimDrawn = false
    layer.record(size) {
        // When useRimEffect is false, the provider is not consulted at all. A null provider or a
        // null brush also leads to the black fill.
        val rimSource = if (useRimEffect) rimEffectSourceProvider?.resolveSource(rimEffectKey) else null
        rimDrawn = rimSource != null && tryDrawSafely(rimSource)
        if (!rimDrawn) {
            drawRect(Color.Black)
        }
    }
    layer.setRectOutline(size = size.toSize())
    return rimDrawn
}

/**
 * 当前绘制环境不支持时直接返回 false；否则用给定画刷填充整个区域，成功返回 true。
 */
internal fun DrawScope.tryDrawSafely(paint: Brush): Boolean {
    // When isCompatible is false, nothing is drawn and the caller falls back, as
    // drawWithRimFallback does with its black rect.
    if (!isCompatible) return false
    return try {
        drawRect(paint)
        true
    } catch (_: RuntimeException) {
        // 只吞运行时异常；OOM 等严重错误继续向上抛出。
        false
    }
}

/**
 * 非线程安全的惰性求值：运行时异常时得到 null，其他异常照常抛出。
 */
internal fun <T> lazySafe(value: () -> T): Lazy<T?> {
    return lazy(mode = LazyThreadSafetyMode.NONE) {
        // runCatching catches every throwable, so anything that is not a RuntimeException is
        // rethrown here and leaves the lazy value unset for a later retry. A RuntimeException
        // caches null for good. Mode NONE means access must stay on one thread.
        runCatching(value).onFailure { if (it !is RuntimeException) throw it }.getOrNull()
    }
}

/**
 * 默认交互渲染状态。
 */
private val defaultStyle = GlassInteractionRenderState(position = Offset.Zero)

/**
 * 默认交互信号。
 */
private val defaultOptions = GlassInteractionSignals()

/**
 * 完整的样式比较——逐项比较除 alpha 以外的样式字段。
 */
private fun compareStyles(a: ResolvedGlassStyle, b: ResolvedGlassStyle): Boolean {
    // An alpha-only change, say from 0.4 to 0.9 with everything else equal, returns true here. A
    // difference in any other listed field returns false.
    return a.resolvedOptics == b.resolvedOptics &&
        a.specularIntensity == b.specularIntensity &&
        a.edgeShadow == b.edgeShadow &&
        a.ambientResponse == b.ambientResponse &&
        a.backgroundColor == b.backgroundColor &&
        a.tint == b.tint &&
        a.edgeSoftnessPx == b.edgeSoftnessPx &&
        a.lightPosition == b.lightPosition &&
        a.chromaticAberrationStrength == b.chromaticAberrationStrength &&
        a.surfaceProfile == b.surfaceProfile &&
        a.chromaticAberrationMode == b.chromaticAberrationMode &&
        a.contrast == b.contrast &&
        a.whitePoint == b.whitePoint &&
        a.chromaMultiplier == b.chromaMultiplier &&
        a.contentNormalBlend == b.contentNormalBlend &&
        a.specularExponent == b.specularExponent &&
        a.fresnelExponent == b.fresnelExponent &&
        a.cornerRadii == b.cornerRadii &&
        a.mergedField == b.mergedField
}

/**
 * 轻量级渲染参数比较——只比较部分渲染参数。
 */
private fun compareRenderParams(a: ResolvedGlassStyle, b: ResolvedGlassStyle): Boolean {
    // Alpha counts only through isInOpenUnitRange, and the progressive mask counts only by
    // presence, so two different non-null masks compare equal. Tint and backgroundColor are not
    // checked here, and specularIntensity and edgeShadow matter only through hasVisibleArea.
    return a.alpha.isInOpenUnitRange() == b.alpha.isInOpenUnitRange() &&
        a.resolvedOptics.blur == b.resolvedOptics.blur &&
        a.resolvedOptics.bevel == b.resolvedOptics.bevel &&
        (a.resolvedOptics.customShader == null) == (b.resolvedOptics.customShader == null) &&
        a.resolvedOptics.refraction == b.resolvedOptics.refraction &&
        a.resolvedOptics.dispersion == b.resolvedOptics.dispersion &&
        a.resolvedOptics.depth == b.resolvedOptics.depth &&
        a.resolvedOptics.noise == b.resolvedOptics.noise &&
        a.resolvedOptics.highlight == b.resolvedOptics.highlight &&
        a.chromaticAberrationStrength == b.chromaticAberrationStrength &&
        a.edgeSoftnessPx == b.edgeSoftnessPx &&
        hasVisibleArea(a.specularIntensity, a.edgeShadow) == hasVisibleArea(b.specularIntensity, b.edgeShadow)
}

/**
 * 选择渲染器：折射处于激活状态、有 backdrop 且未禁用包装时使用 WrappedRenderer
 * （已是 WrappedRenderer 时仅在对应标志位置位时重建）；否则使用 GlassDrawer（已是则保留）。
 */
internal fun GlassLayer.selectRenderer(): GlassLayer.RenderTarget = when {
    // Example: with a Runtime refraction, a backdrop and wrapping enabled, a current GlassDrawer
    // is replaced by a new WrappedRenderer. An existing WrappedRenderer is rebuilt only when that
    // flag bit is set; otherwise it reaches the else branch and is kept.
    refractionResult is RefractionResult.Runtime && backdrop != null && !wrappingDisabled &&
        (renderer !is WrappedRenderer || BitMasks.hasFlag(flags, 4194304)) ->
        WrappedRenderer(this, source)

    // This repeats the negation of the first condition, so a GlassDrawer is created only when
    // wrapping cannot apply and the current renderer is not already one.
    !(refractionResult is RefractionResult.Runtime && backdrop != null && !wrappingDisabled) &&
        renderer !is GlassDrawer ->
        GlassDrawer(this)

    else -> renderer
}

/**
 * 判断形状四个角在 1×1 尺寸、密度 1 下换算出的半径是否都是有限且不大于 0 的值，即没有圆角。
 */
internal fun CornerBasedShape.hasNoRoundedCorners(): Boolean {
    // The raw bits of 1f fill both packed halves, which gives a 1 by 1 size. Percentage corners
    // therefore resolve against one pixel, and any positive radius makes the result false.
    val unitSize = Size(
        (1f.toRawBits().toLong() shl 32) or (1f.toRawBits().toLong() and 0xffffffffL)
    )
    val density = Density(1f)
    return topStart.toPx(unitSize, density).isFiniteNonPositive() &&
        topEnd.toPx(unitSize, density).isFiniteNonPositive() &&
        bottomEnd.toPx(unitSize, density).isFiniteNonPositive() &&
        bottomStart.toPx(unitSize, density).isFiniteNonPositive()
}

/**
 * 根据动画偏好返回一对标志：
 * System 时第一个标志取决于系统动画时长是否为 0，第二个为 false；
 * Reduced 为 (true, false)；Full 为 (false, true)。
 */
internal fun resolveMotionFlags(motionPreference: MotionPreference, systemAnimationDuration: Float): Pair<Boolean, Boolean> {
    return when (motionPreference) {
        MotionPreference.System -> {
            // Only an exact zero counts as reduced, so a duration of 0.5 gives (false, false).
            // System never sets the second flag.
            val systemIsReduced = systemAnimationDuration == 0f
            Pair(systemIsReduced, false)
        }

        MotionPreference.Reduced -> Pair(true, false)
        MotionPreference.Full -> Pair(false, true)
    }
}

/**
 * 判断是否为有限且不大于 0 的值（NaN 返回 false）。
 */
private fun Float.isFiniteNonPositive(): Boolean {
    // abs of NaN compares false and infinities exceed MAX_VALUE, so both give false. For example,
    // -3f and 0f give true, while 2f gives false.
    return abs(this) <= Float.MAX_VALUE && this <= 0f
}

/**
 * 节点已附着时，用根坐标与该节点计算包围矩形（不裁剪）；未附着时返回 null。
 */
private fun A.measureBounds(): Rect? {
    // Returns null while the coordinates are not attached.
    val node = takeIf { it.isAttached } ?: return null
    // Passing false for clipBounds means ancestor clips do not shrink the rectangle, which is
    // expressed in root coordinates.
    return node.findRootCoordinates().localBoundingBoxOf(node, false)
}

/**
 * 按变换的中心与缩放，把矩形反向映射回变换前的坐标；恒等变换时原样返回。
 */
internal fun GlassBounds.invertTransform(rect: Rect): Rect {
    if (this == GlassBounds.Identity) return rect
    // With a center x of 100 and scaleX 2, left 140
    // maps to 100 + 40 / 2 = 120.
    val centerX = center.x
    val centerY = center.y
    return Rect(
        centerX + (rect.left - centerX) / scaleX,
        centerY + (rect.top - centerY) / scaleY,
        centerX + (rect.right - centerX) / scaleX,
        centerY + (rect.bottom - centerY) / scaleY,
    )
}

/**
 * 返回节点的包围矩形，未附着时返回 null。
 */
internal fun A.getBounds(): Rect? {
    return measureBounds()
}

/**
 * Delegates to compareRenderParams, so two styles that differ only in tint count as equal here but
 * not in areStylesEqual.
 */
internal fun areRenderParamsEqual(
    oldStyle: ResolvedGlassStyle,
    newStyle: ResolvedGlassStyle,
): Boolean = compareRenderParams(oldStyle, newStyle)

internal fun areStylesEqual(
    oldStyle: ResolvedGlassStyle,
    newStyle: ResolvedGlassStyle,
): Boolean = compareStyles(oldStyle, newStyle)

// ResolvedGlassOptics fields under the names compareRenderParams reads them by. customShader is
// the progressive blur mask, compared by presence only.
private val ResolvedGlassOptics.blur: Float get() = blurRadiusPx
private val ResolvedGlassOptics.bevel: Float get() = edgeRefractionWidthPx
private val ResolvedGlassOptics.customShader: GlassBlurProgress? get() = progressive
private val ResolvedGlassOptics.refraction: Float get() = refractionStrength
private val ResolvedGlassOptics.dispersion: Float get() = refractionFoldStrength
private val ResolvedGlassOptics.noise: Float get() = refractionDetailIntensity
private val ResolvedGlassOptics.highlight: Float get() = refractionHeightPx
