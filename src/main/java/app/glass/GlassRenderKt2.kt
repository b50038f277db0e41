package app.glass

import androidx.compose.e.h.e
import androidx.compose.e.h.g
import androidx.compose.e.h.h
import androidx.compose.e.i.c.f
import androidx.compose.e.i.c_2
import androidx.compose.e.i.d.b_2
import androidx.compose.e.i.d.c
import androidx.compose.e.i.d.d
import androidx.compose.e.z.r
import app.OffsetDrawable
import kotlin.math.ceil
import kotlin.math.floor

/** Observer invoked with the bounds of every saved layer; null unless assigned. */
var drawHook: ((g) -> Unit)? = null
    /**
     * Only code in this file can assign the hook.
     */
    private set

/**
 * Saves a layer over [bounds] with the pooled paint for [alpha] and [blendMode],
 * draws [content] into it and restores the canvas.
 */
private inline fun f.withEndSample(
    bounds: g,
    alpha: Float,
    blendMode: Int,
    content: f.() -> Unit,
) {
    val canvas = this.e().a()
    // Runs once per saved layer, before the layer is saved.
    drawHook?.invoke(bounds)
    val paint = RecordPool.obtain(alpha, blendMode)
    // The nested finally blocks restore the canvas even if content throws. The paint is released
    // only after the restore.
    try {
        canvas.a(bounds, paint)
        try {
            content()
        } finally {
            canvas.b()
        }
    } finally {
        RecordPool.release()
    }
}

/**
 * Crossfades the [start] layer into the [end] layer at [progress], recording both
 * into [layer] and drawing it.
 */
internal fun f.drawSplit(
    layer: c,
    size: r,
    start: c,
    end: c,
    progress: Float,
) = drawLayers(
    layer = layer,
    size = size,
    progress = progress,
    start = { d.a(this, start) },
    end = { d.a(this, end) },
)

internal fun f.drawLayers(
    layer: c,
    size: r,
    progress: Float,
    start: f.() -> Unit,
    end: f.() -> Unit,
) {
    layer.a(b_2.a.b())
    a(layer, size) {
        // The two alphas always sum to 1. Progress 0.25 draws start at 0.75 and end at 0.25, and
        // the end layer uses a different blend mode.
        withEndSample(h.a(e.a.a(), this.g()), 1f - progress, c_2.a.d(), start)
        withEndSample(h.a(e.a.a(), this.g()), progress, c_2.a.m(), end)
    }
    layer.a(size = r.b(size))
}

internal fun intersectRounded(
    rect: g,
    clip: g?,
): g = clip?.let { surface ->
    val clipped = rect.a(surface)

    // An empty intersection returns g.a.a() without any rounding.
    if (clipped.f()) {
        g.a.a()
    } else {
        // Rounds outward to whole pixels: 10.3 floors to 10 and 20.2 ceils to 21. A null clip
        // returns rect unchanged.
        g(
            floor(clipped.a()),
            floor(clipped.b()),
            ceil(clipped.c()),
            ceil(clipped.d()),
        )
    }
} ?: rect

/** Draws [drawable] at its own offset into a layer over [bounds] with [alpha]. */
internal fun f.drawOffset(
    drawable: OffsetDrawable,
    alpha: Float,
    bounds: g,
) = withEndSample(bounds, alpha, c_2.a.d()) {
    // The offset packs x in the high 32 bits and y in the low 32 bits. Both are negated to cancel
    // the drawable's offset.
    val dx = -Float.fromBits((drawable.offset shr 32).toInt())
    val dy = -Float.fromBits((drawable.offset and 0xffffffffL).toInt())
    this.e().c().a(dx, dy)
    try {
        drawable.draw(this)
    } finally {
        // Undoes the translation even if draw throws.
        this.e().c().a(-dx, -dy)
    }
}
