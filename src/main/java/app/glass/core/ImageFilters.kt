/*
 * Wraps Skia image-filter constructors in Compose types and converts Compose enums to their Skia
 * counterparts. blend takes its sources in source-then-destination order and hands them to Skia in
 * the opposite order, background first, so the destination is the backdrop and the source is drawn
 * over it. A null input in blend or blur stands for the image being filtered. Every crop argument
 * is left null, so filters are not cropped.
 */
package app.glass.core

import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.RenderEffect
import androidx.compose.ui.graphics.Shader
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.asComposeRenderEffect
import androidx.compose.ui.graphics.skiaShader
import app.GlassBrush
import app.RuntimeShaderFilters
import org.jetbrains.skia.FilterTileMode
import org.jetbrains.skia.ImageFilter
import org.jetbrains.skia.RuntimeEffect

/** The Skia image-filter helpers the renderer builds its stages from. */
internal object ImageFilters {
    /** The filter as a Compose render effect, to set on a graphics layer. */
    fun toRenderEffect(filter: ImageFilter): RenderEffect = filter.asComposeRenderEffect()

    /** A filter brush over [effect] (the same as [RuntimeShaderFilters.createShaderBrush]). */
    fun runtimeBrush(effect: RuntimeEffect, names: Array<String>, inputs: Array<out ImageFilter?>): GlassBrush =
        RuntimeShaderFilters.createShaderBrush(effect, names, inputs)

    /** [src] drawn onto [dst] with [mode]; a null [dst] is the source image. */
    fun blend(mode: BlendMode, src: ImageFilter?, dst: ImageFilter?): ImageFilter =
        ImageFilter.makeBlend(mode.toSkia(), dst, src, null)

    /** A Gaussian blur with the given sigmas over [input] (null = the source image). */
    fun blur(sigmaX: Float, sigmaY: Float, tileMode: TileMode, input: ImageFilter? = null): ImageFilter =
        ImageFilter.makeBlur(sigmaX, sigmaY, tileMode.toSkia(), input, null)

    /** Fills the filtered area with [shader]. */
    fun shader(shader: Shader): ImageFilter = ImageFilter.makeShader(shader.skiaShader, false, null)

    /** The source image moved by ([dx], [dy]). */
    fun offset(dx: Float, dy: Float): ImageFilter = ImageFilter.makeOffset(dx, dy, null, null)

    /**
     * Clamp, and any mode not listed here, map to CLAMP.
     */
    private fun TileMode.toSkia(): FilterTileMode = when (this) {
        TileMode.Repeated -> FilterTileMode.REPEAT
        TileMode.Mirror -> FilterTileMode.MIRROR
        TileMode.Decal -> FilterTileMode.DECAL
        else -> FilterTileMode.CLAMP
    }

    /**
     * Only the Porter-Duff modes plus Plus, Modulate, Screen and Multiply are mapped. Any other
     * mode, such as Overlay or Darken, is built as SRC_OVER.
     */
    private fun BlendMode.toSkia(): org.jetbrains.skia.BlendMode = when (this) {
        BlendMode.Clear -> org.jetbrains.skia.BlendMode.CLEAR
        BlendMode.Src -> org.jetbrains.skia.BlendMode.SRC
        BlendMode.Dst -> org.jetbrains.skia.BlendMode.DST
        BlendMode.DstOver -> org.jetbrains.skia.BlendMode.DST_OVER
        BlendMode.SrcIn -> org.jetbrains.skia.BlendMode.SRC_IN
        BlendMode.DstIn -> org.jetbrains.skia.BlendMode.DST_IN
        BlendMode.SrcOut -> org.jetbrains.skia.BlendMode.SRC_OUT
        BlendMode.DstOut -> org.jetbrains.skia.BlendMode.DST_OUT
        BlendMode.SrcAtop -> org.jetbrains.skia.BlendMode.SRC_ATOP
        BlendMode.DstAtop -> org.jetbrains.skia.BlendMode.DST_ATOP
        BlendMode.Xor -> org.jetbrains.skia.BlendMode.XOR
        BlendMode.Plus -> org.jetbrains.skia.BlendMode.PLUS
        BlendMode.Modulate -> org.jetbrains.skia.BlendMode.MODULATE
        BlendMode.Screen -> org.jetbrains.skia.BlendMode.SCREEN
        BlendMode.Multiply -> org.jetbrains.skia.BlendMode.MULTIPLY
        else -> org.jetbrains.skia.BlendMode.SRC_OVER
    }
}
