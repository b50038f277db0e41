/*
 * Draws content through saved canvas layers and records two-sided crossfades into graphics layers.
 * Every layer save goes through withEndSample: it reports the bounds to drawHook, takes a paint
 * from RecordPool for the alpha and blend mode, saves the layer and runs the content, then
 * restores and releases in nested finally blocks. drawLayers records two such saves into an
 * offscreen layer, and drawOffset and withSaveLayer call the same helper. intersectRounded stands
 * apart; it clips a rectangle and snaps it outward to whole pixels.
 */
package app.glass

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect as g
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.drawscope.DrawScope as f
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.layer.CompositingStrategy
import androidx.compose.ui.graphics.layer.GraphicsLayer as c
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.toSize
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
    blendMode: BlendMode,
    content: f.() -> Unit,
) {
    // The canvas is read once, so the same canvas that saves the layer is the one restored, even
    // if content changes what drawContext holds.
    val canvas = drawContext.canvas
    // Runs once per saved layer, before the layer is saved.
    drawHook?.invoke(bounds)
    val paint = RecordPool.obtain(alpha, blendMode)
    // The nested finally blocks restore the canvas even if content throws. The paint is released
    // only after the restore.
    try {
        // The saved layer is composited back through this paint at restore, so the alpha and blend
        // mode apply to everything content draws as one unit.
        canvas.saveLayer(bounds, paint)
        try {
            content()
        } finally {
            canvas.restore()
        }
    } finally {
        // Release sits in the outer finally, so it runs after the restore even when the restore
        // itself throws.
        RecordPool.release()
    }
}

/**
 * Crossfades the [start] layer into the [end] layer at [progress], recording both
 * into [layer] and drawing it.
 */
internal fun f.drawSplit(
    layer: c,
    size: IntSize,
    start: c,
    end: c,
    progress: Float,
) = drawLayers(
    layer = layer,
    size = size,
    progress = progress,
    start = { drawLayer(start) },
    end = { drawLayer(end) },
)

internal fun f.drawLayers(
    layer: c,
    size: IntSize,
    progress: Float,
    start: f.() -> Unit,
    end: f.() -> Unit,
) {
    // Offscreen compositing renders the recording into its own buffer first, so the Plus pass of
    // the end side adds only onto the start side and not onto whatever lies beneath the layer.
    layer.compositingStrategy = CompositingStrategy.Offscreen
    layer.record(size) {
        // The two alphas always sum to 1. Progress 0.25 draws start at 0.75 and end at 0.25, and
        // the end layer uses a different blend mode.
        withEndSample(Rect(Offset.Zero, this.size), 1f - progress, BlendMode.SrcOver, start)
        // Plus adds the end pass onto the start pass. An opaque pixel drawn by both sides gets
        // 0.75 + 0.25 = 1 alpha at progress 0.25, so shared content keeps full opacity throughout
        // the crossfade.
        withEndSample(Rect(Offset.Zero, this.size), progress, BlendMode.Plus, end)
    }
    layer.setRectOutline(size = size.toSize())
}

/**
 * Disjoint rectangles intersect to an inverted rectangle, and isEmpty catches that before any
 * rounding is done.
 */
internal fun intersectRounded(
    rect: g,
    clip: g?,
): g = clip?.let { surface ->
    val clipped = rect.intersect(surface)

    // An empty intersection returns Rect.Zero without any rounding.
    if (clipped.isEmpty) {
        Rect.Zero
    } else {
        // Rounds outward to whole pixels: 10.3 floors to 10 and 20.2 ceils to 21. A null clip
        // returns rect unchanged.
        g(
            floor(clipped.left),
            floor(clipped.top),
            ceil(clipped.right),
            ceil(clipped.bottom),
        )
    }
} ?: rect

/** Draws [drawable] at its own offset into a layer over [bounds] with [alpha]. */
internal fun f.drawOffset(
    drawable: OffsetDrawable,
    alpha: Float,
    bounds: g,
) = withEndSample(bounds, alpha, BlendMode.SrcOver) {
    // The offset's x and y are both negated to cancel
    // the drawable's offset.
    val dx = -drawable.offset.x
    val dy = -drawable.offset.y
    drawContext.transform.translate(dx, dy)
    try {
        drawable.draw(this)
    } finally {
        // Undoes the translation even if draw throws.
        drawContext.transform.translate(-dx, -dy)
    }
}

/** Saves a full-alpha layer over [bounds] with [blendMode], draws [content] into it and restores. */
internal fun f.withSaveLayer(bounds: g, blendMode: BlendMode, content: f.() -> Unit) =
    withEndSample(bounds, 1f, blendMode, content)
