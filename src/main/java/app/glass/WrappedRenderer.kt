package app.glass

import androidx.compose.e.h.e
import androidx.compose.e.i.c.f
import androidx.compose.e.i.d.a
import androidx.compose.e.i.d.c
import androidx.compose.e.i.o
import androidx.compose.e.z.m
import app.ShaderBuilder
import androidx.compose.e.i.c as BlendMode

fun c.asDrawBlock(): f.() -> Unit = {
    a(this@asDrawBlock)
}

/**
 * Draws shifted by the negated offset: components 10 and 5 give a shift of (-10, -5).
 */
fun c.asRenderBlock(offset: Long): f.() -> Unit = {
    val x = -m.a(offset).toFloat()
    val y = -m.b(offset).toFloat()
    val translation = e.e((x.toRawBits().toLong() shl 32) or (y.toRawBits().toLong() and 0xffffffffL))
    // Both packed components are finite when neither exponent has all bits set
    val exponentBits = 0x7f8000007f800000L
    val finite = ((((translation and exponentBits) xor exponentBits) - 0x100000001L) and (Long.MIN_VALUE or 0x80000000L)) == 0L
    if (finite && !e.c(translation, e.a.a())) {
        // Unpack the shift from the high and low 32 bits.
        val dx = Float.fromBits((translation shr 32).toInt())
        val dy = Float.fromBits((translation and 0xffffffffL).toInt())
        this.e().c().a(dx, dy)
        // finally undoes the shift even if drawing throws, so later draws in this scope are not
        // displaced.
        try {
            a(this@asRenderBlock)
        } finally {
            this.e().c().a(-dx, -dy)
        }
    } else {
        // Non-finite shifts and a shift equal to e.a.a() draw in place.
        a(this@asRenderBlock)
    }
}

fun asPaintBlock(first: c, second: c, third: c): f.() -> Unit = {
    a(first)
    a(second)
    a(third)
}

/**
 * Each layer gets its BlendMode just before it is drawn, in first, second, third order.
 */
fun asBlurPresetPaintBlock(first: c, second: c, third: c): f.() -> Unit = {
    first.b(BlendMode.a.d())
    a(first)
    second.b(BlendMode.a.i())
    a(second)
    third.b(BlendMode.a.m())
    a(third)
}

val GlassPresetRenderNone: f.() -> Unit = {
    a(o.a.a())
}

fun WrappedRenderer.surfaceShaderBlock(effect: SurfaceEffect, base: BaseEffect): ShaderBuilder.() -> Unit = {
    applySurface(effect, this@surfaceShaderBlock.renderState)
    applyBase(base)
}

fun WrappedRenderer.combinedShaderBlock(effect: CombinedEffect, base: BaseEffect): ShaderBuilder.() -> Unit = {
    applyCombined(effect, base, this@combinedShaderBlock.renderState)
}

fun WrappedRenderer.edgeShaderBlock(effect: EdgeEffect, base: BaseEffect): ShaderBuilder.() -> Unit = {
    applyEdge(effect, this@edgeShaderBlock.renderState)
    applyEdgeBase(base)
}
