/*
 * Drives an ImageComposeScene at density 1, so dp and pixels are the same and test coordinates
 * read directly as pixels. The stripe Row is marked as the glass input, and the same
 * GlassInputLayer is handed to content so its glass reads that backdrop. frames renders at a clock
 * the class keeps itself, pointer stamps events with that clock, and save writes the last image,
 * so save needs a frames call first. The Bitmap helpers read pixels back, and RecordingFactory
 * with glassThrough let a test choose and inspect the renderer.
 */
package app.glass

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import app.GlassInputHost
import app.GlassInputLayer
import app.PerformanceMode
import app.Renderer
import app.RendererFactory
import app.glassInput
import kotlinx.coroutines.Dispatchers
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image
import java.io.File
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * A headless scene for the job tests: black and white stripes 4 px wide (black first, at x 0..3)
 * recorded as the glass backdrop by `glassInput`, with [content] drawn over them. Time moves only
 * through [frames], 16.7 ms a frame, so nothing depends on the clock of the machine.
 */
internal class JobScene(
    width: Int = 240,
    height: Int = 120,
    context: CoroutineContext = EmptyCoroutineContext,
    content: @Composable BoxScope.(GlassInputLayer) -> Unit,
) : AutoCloseable {
    /**
     * Scene time in nanoseconds, passed to render; it starts at 0 and only frames advances it.
     */
    private var time = 0L
    /**
     * The last rendered frame; it is null until frames runs, so calling save before that throws
     * from checkNotNull.
     */
    private var image: Image? = null
    /**
     * The caller's context, such as a MotionDurationScale, is added to the scene's context;
     * Dispatchers.Unconfined starts the scene's coroutines at once on the calling thread.
     */
    private val scene = ImageComposeScene(width, height, Density(1f), Dispatchers.Unconfined + context) {
        // remember keeps one GlassInputLayer across recompositions, so the stripes and the glass
        // keep using the same layer.
        val input = remember { GlassInputLayer() }
        Box(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxSize().glassInput(input)) {
                // The Row holds width / 4 stripes: 60 for the default 240 and 90 for 360; a width
                // not divisible by 4 leaves the last columns unstriped.
                repeat(width / 4) {
                    Box(Modifier.width(4.dp).fillMaxHeight().background(if (it % 2 == 0) Color.Black else Color.White))
                }
            }
            // The content is drawn after the Row, so it lies over the stripes.
            content(input)
        }
    }

    /** Renders [count] frames and returns the last one's pixels. */
    fun frames(count: Int = 60): Bitmap {
        // Each render uses the current time before advancing it, so the first frame is at 0 and a
        // later frames(1) renders at the time the previous call reached.
        repeat(count) {
            image = scene.render(time)
            // 16 666 667 ns is one sixtieth of a second, so sixty frames make about one second.
            time += 16_666_667L
        }
        // Copies the last image into a Bitmap that the helpers can read pixel by pixel.
        return Bitmap.makeFromImage(checkNotNull(image))
    }

    /** A mouse event at ([x], [y]) at the scene's time, with the primary button held if [pressed]. */
    fun pointer(type: PointerEventType, x: Float, y: Float, pressed: Boolean = false) =
        scene.sendPointerEvent(
            type, Offset(x, y), timeMillis = time / 1_000_000L,
            buttons = PointerButtons(isPrimaryPressed = pressed),
            button = if (type == PointerEventType.Press || type == PointerEventType.Release) PointerButton.Primary else null,
        )

    /** Writes the last frame to /tmp/glass-job-[name].png, to look at when a test fails. */
    fun save(name: String) {
        // Overwrites any earlier file of the same name.
        File("/tmp/glass-job-$name.png").writeBytes(checkNotNull(image?.encodeToData(EncodedImageFormat.PNG)).bytes)
    }

    override fun close() = scene.close()
}

/** Red, green, blue of the pixel at ([x], [y]), 0..255. */
internal fun Bitmap.channels(x: Int, y: Int): IntArray {
    // getColor gives a packed ARGB int.
    val c = getColor(x, y)
    // Shifts out red, green and blue; alpha, the top byte, is dropped.
    return intArrayOf((c shr 16) and 255, (c shr 8) and 255, c and 255)
}

/** True where the pixel is the bare stripe the backdrop has there. */
internal fun Bitmap.showsBackdrop(x: Int, y: Int): Boolean =
    channels(x, y).all { it == if ((x / 4) % 2 == 0) 0 else 255 }

/** The contrast left of the stripes along row [y] over [xs]: max minus min of red. */
internal fun Bitmap.spread(y: Int, xs: IntRange): Int = xs.map { channels(it, y)[0] }.let { it.max() - it.min() }

/** Mean red, green and blue over [xs] on row [y]. */
internal fun Bitmap.mean(y: Int, xs: IntRange): DoubleArray =
    DoubleArray(3) { c -> xs.map { channels(it, y)[c] }.average() }

/** A renderer factory that makes the library's own GlassLayers and keeps them, to look at. */
internal class RecordingFactory : RendererFactory<GlassNodeConfiguration> {
    /**
     * Filled in creation order, one entry per createRenderer call.
     */
    val layers = mutableListOf<GlassLayer>()

    /**
     * Each renderer is a fresh GlassLayer, added to the list before it is returned.
     */
    override fun createRenderer(): Renderer<GlassNodeConfiguration> = GlassLayer().also { layers += it }
}

/** `glassSharedElement` rendered through [factory]'s renderers. */
internal fun Modifier.glassThrough(
    factory: RendererFactory<GlassNodeConfiguration>,
    input: GlassInputHost,
    style: GlassStyle = GlassStyle.DEFAULT,
    performanceMode: PerformanceMode? = null,
): Modifier = glassSharedElementInCluster(
    factory, input, style, performanceMode, true, null, MaterialScope.MaterialOnly, AnchorMode.Pointer,
    MotionPreference.System, MemberPhase.None, null,
)
