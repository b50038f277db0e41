/*
 * Renders a real glass element over a striped backdrop in an off-screen Compose scene, then checks
 * the output pixels and the renderer's stage layers. renderStripes builds the scene with a factory
 * that records every GlassLayer it creates, runs five frames, lets the test inspect the layers
 * before the scene closes, and returns the last image. Stage layers are read from the
 * WrappedRenderer's private field by reflection. The top-level isEnabled flag switches single-pass
 * rendering on for a test and is reset after each one, so multi-pass and single-pass images can be
 * compared pixel by pixel.
 */
package app.glass

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.remember
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import app.GlassInputLayer
import app.GlassProgressiveBlur
import app.Renderer
import app.RendererFactory
import app.glassInput
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.Image
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import kotlin.math.abs

/** Renders glass over fine black and white stripes and returns the image and the layers made. */
private fun renderStripes(
    style: GlassStyle = GlassStyle.DEFAULT,
    inspect: (List<GlassLayer>) -> Unit = {},
): Pair<Image, List<GlassLayer>> {
    // Every layer the factory creates is kept, so tests can check how many were made and what they
    // hold.
    val layers = mutableListOf<GlassLayer>()
    val factory = object : RendererFactory<GlassNodeConfiguration> {
        override fun createRenderer(): Renderer<GlassNodeConfiguration> = GlassLayer().also { layers += it }
    }
    // At density 1 a dp equals a pixel, so fifty 4 px stripes fill the 200 px width exactly,
    // alternating black and white from x = 0.
    val scene = ImageComposeScene(width = 200, height = 200, density = Density(1f)) {
        val input = remember { GlassInputLayer() }
        Box(Modifier.fillMaxSize()) {
            // Marking the row as the glass input makes the stripes the backdrop the glass element
            // samples.
            Row(Modifier.fillMaxSize().glassInput(input)) {
                repeat(50) { index ->
                    Box(Modifier.width(4.dp).fillMaxHeight().background(if (index % 2 == 0) Color.Black else Color.White))
                }
            }
            // The glass element covers pixels 50 through 149 on both axes, centred in the scene.
            Box(
                Modifier.offset(50.dp, 50.dp).size(100.dp).glassSharedElementInCluster(
                    factory, input, style, null, true, null, MaterialScope.MaterialOnly, AnchorMode.Pointer,
                    MotionPreference.System, MemberPhase.None, null,
                ),
            )
        }
    }
    // Frame times are in nanoseconds: a first frame at 0, then four more 16 ms apart, and only the
    // last image is kept.
    var image = scene.render(0L)
    for (frame in 1..4) image = scene.render(frame * 16_000_000L)
    // Runs before close, so the layers and their nodes are still in place when inspected.
    inspect(layers)
    scene.close()
    return image to layers
}

private fun Image.pixels(): Bitmap = Bitmap().also { bitmap ->
    bitmap.allocN32Pixels(width, height)
    readPixels(bitmap, 0, 0)
}

/** Red, green, blue of the pixel at ([x], [y]), 0..255. */
private fun Bitmap.rgb(x: Int, y: Int): IntArray {
    val c = getColor(x, y)
    // getColor returns a packed ARGB int; the shifts take red, green and blue and drop alpha.
    return intArrayOf((c shr 16) and 255, (c shr 8) and 255, c and 255)
}

/** The largest channel difference between [a] and [b] over a grid of every [step]th pixel. */
private fun worstDifference(a: Image, b: Image, step: Int): Int {
    val p = a.pixels()
    val q = b.pixels()
    var worst = 0
    // Samples every step-th row and column, for example 67 × 67 points on a 200 px image at step
    // 3.
    for (y in 0 until a.height step step) for (x in 0 until a.width step step) {
        val pc = p.rgb(x, y)
        val qc = q.rgb(x, y)
        for (c in 0..2) worst = maxOf(worst, abs(pc[c] - qc[c]))
    }
    return worst
}

/** The stage layers a WrappedRenderer holds (its private layer store). */
private fun GlassLayer.stageLayers(): GlassNodeRouter {
    val target = renderer
    // Reads a private field named layers from the renderer's runtime class, so the test depends on
    // that name and on the field holding a GlassNodeRouter.
    return target.javaClass.getDeclaredField("layers").apply { isAccessible = true }.get(target) as GlassNodeRouter
}

class WrappedRendererTest {
    @AfterEach
    fun singlePassOff() {
        // isEnabled is shared top-level state, so it is turned off after every test to keep
        // single-pass mode from reaching the next one.
        isEnabled = false
    }

    @Test
    fun `glass over content is drawn by the shader renderer, blurred inside and unchanged outside`() {
        var blurred: Any? = null
        // Full depth: the backdrop is seen through the blur alone, with no sharp share mixed in.
        val fullDepth = createStyle { optics = GlassOptics(depth = SizeSpec.Fixed(1f)) }
        // single() also requires that exactly one glass layer was created.
        val (image, layers) = renderStripes(fullDepth) { made -> blurred = made.single().stageLayers().blurredNode }
        assertTrue(layers.single().renderer is WrappedRenderer)
        assertNotNull(blurred)
        val pixels = image.pixels()
        // Outside the element the 4 px stripes stand as drawn.
        assertEquals(listOf(0, 0, 0), pixels.rgb(10, 100).toList())
        assertEquals(listOf(255, 255, 255), pixels.rgb(13, 100).toList())
        // Inside, away from the refracting edge, the stripes are blurred into one grey.
        val row = (90..110).map { pixels.rgb(it, 100)[0] }
        assertTrue(row.max() - row.min() < 24, "stripes still visible inside: $row")
        assertTrue(row.average() in 60.0..250.0, "not a grey: $row")
    }

    @Test
    fun `single-pass mode draws the same scene through one fused filter`() {
        val (multi, _) = renderStripes()
        isEnabled = true
        // Starts as Unit rather than null, so the later assertNull proves the inspector set it.
        var blurred: Any? = Unit
        var optical: Any? = null
        val (single, layers) = renderStripes { made ->
            blurred = made.single().stageLayers().blurredNode
            optical = made.single().stageLayers().opticalNode
        }
        assertTrue(layers.single().renderer is WrappedRenderer)
        // No blur layer: blur, depth and detail are folded into the optical layer's filter.
        assertNull(blurred)
        assertNotNull(optical)
        // Sampling every third pixel, no channel may differ by more than 12 between the two modes.
        val worst = worstDifference(multi, single, step = 3)
        assertTrue(worst <= 12, "single pass differs from multi-pass by $worst")
    }

    @Test
    fun `single-pass mode matches the multi-pass refraction detail composite`() {
        // Without blur the refraction detail stage is planned (primary, coverage and composite).
        val sharp = createStyle { optics = GlassOptics(blurRadius = SizeSpec.Fixed(0.dp)) }
        var composite: Any? = null
        val (multi, _) = renderStripes(sharp) { made -> composite = made.single().stageLayers().refractionCompositeNode }
        // The composite node must exist in multi-pass mode, or the comparison below would not
        // cover that stage.
        assertNotNull(composite)
        isEnabled = true
        val (single, _) = renderStripes(sharp)
        // Every second pixel is sampled here, and the tolerance is twice that of the blurred
        // comparison.
        val worst = worstDifference(multi, single, step = 2)
        assertTrue(worst <= 24, "single pass differs from multi-pass by $worst")
    }

    @Test
    fun `the tint colour reaches the optical shader`() {
        val (plain, _) = renderStripes()
        // The only change from the plain render is a partly transparent red tint.
        val (tinted, _) = renderStripes(createStyle { tint = Color(0xCCFF0000) })
        val before = plain.pixels().rgb(100, 100)
        val after = tinted.pixels().rgb(100, 100)
        // At the centre the red channel must exceed green by more than 40; on failure the message
        // also shows the untinted pixel.
        assertTrue(after[0] - after[1] > 40, "no red tint: ${after.toList()} (untinted ${before.toList()})")
    }

    @Test
    fun `a small blur radius runs the two runtime-shader blur passes`() {
        var pass: Any? = null
        val small = createStyle { optics = GlassOptics(depth = SizeSpec.Fixed(1f), blurRadius = SizeSpec.Fixed(3.dp)) }
        // A non-null blurHorizontalNode means the horizontal pass got its own layer.
        val (image, _) = renderStripes(small) { made -> pass = made.single().stageLayers().blurHorizontalNode }
        // The horizontal pass has its own layer only for the tap-kernel (runtime shader) blur.
        assertNotNull(pass)
        // Sigma 2.2 px leaves a trace of the 8 px stripe period, far less than unblurred (about 115).
        val row = (90..110).map { image.pixels().rgb(it, 100)[0] }
        // The spread must be at least 4, so a stripe trace remains, and at most 60, so the passes
        // did soften the stripes.
        assertTrue(row.max() - row.min() in 4..60, "stripes not softened by the passes: $row")
    }

    @Test
    fun `a progressive blur varies the blur across the element`() {
        val progressive = createStyle {
            optics = GlassOptics(
                depth = SizeSpec.Fixed(1f),
                // No blur over the top half of the element, the full blur over the bottom half.
                progressive = GlassProgressiveBlur(Brush.verticalGradient(0.5f to Color.Transparent, 0.5f to Color.Black)),
            )
        }
        // Row 80 lies in the element's top half (pixels 50 to 99) and row 120 in its bottom half
        // (100 to 149).
        val (image, _) = renderStripes(progressive)
        val pixels = image.pixels()
        fun spread(y: Int) = (90..110).map { pixels.rgb(it, y)[0] }.let { it.max() - it.min() }
        // A spread over 60 on row 80 means the stripes are still sharp there, and under 24 on row
        // 120 means they were blurred.
        assertTrue(spread(80) > 60, "top half blurred: ${spread(80)}")
        assertTrue(spread(120) < 24, "bottom half not blurred: ${spread(120)}")
    }

    @Test
    fun `the refraction, detail and rim stages each change the pixels their uniforms reach`() {
        // Blur is off for all three comparisons, and each pair of styles differs in one setting
        // only.
        val sharp = GlassOptics(blurRadius = SizeSpec.Fixed(0.dp))
        fun changed(a: GlassStyle, b: GlassStyle): Int {
            val p = renderStripes(a).first.pixels()
            val q = renderStripes(b).first.pixels()
            // Outside the element nothing a stage does may show.
            assertEquals(p.rgb(20, 20).toList(), q.rgb(20, 20).toList())
            // Counts the pixels that differ anywhere in the 100 × 100 element, so at most 10,000.
            return (50 until 150).sumOf { x -> (50 until 150).count { y -> !p.rgb(x, y).contentEquals(q.rgb(x, y)) } }
        }
        val refraction = changed(
            createStyle { optics = sharp.copy(refractionStrength = 0f) },
            createStyle { optics = sharp.copy(refractionStrength = 1f) },
        )
        val detail = changed(
            createStyle { optics = sharp.copy(refractionDetailIntensity = 0f) },
            createStyle { optics = sharp.copy(refractionDetailIntensity = 1f) },
        )
        val rim = changed(
            createStyle { optics = sharp; specularIntensity = 0f },
            createStyle { optics = sharp; specularIntensity = 1f },
        )
        // Each stage must change a sizable share of the element's pixels, refraction the most and
        // the rim the least.
        assertTrue(refraction > 2000, "refraction strength changed $refraction pixels")
        assertTrue(detail > 1000, "detail intensity changed $detail pixels")
        assertTrue(rim > 200, "specular intensity changed $rim pixels")
    }
}
