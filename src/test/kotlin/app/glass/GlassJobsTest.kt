/*
 * Each test builds a JobScene whose content places glass modifiers over the striped backdrop,
 * renders a run of frames, writes the last frame to disk with save, and checks it with the pixel
 * helpers. showsBackdrop tells where glass is absent, spread tells how much stripe contrast
 * survives, and mean and channels give colour. Changes between frames come from mutableStateOf
 * values read in the content, from tryEmit on a MutableInteractionSource, or from scene.pointer.
 * Each scene is closed by use when its checks end.
 */
package app.glass

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.LocalSystemTheme
import androidx.compose.ui.Modifier
import androidx.compose.ui.MotionDurationScale
import androidx.compose.ui.SystemTheme
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import app.GlassInputHost
import app.GlassNode
import app.GlassProgressiveBlur
import app.PerformanceMode
import app.Renderer
import app.RendererFactory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import kotlin.math.abs

/** One scene test for each job of jobs.md, through the modifiers a Compose program uses. */
class GlassJobsTest {
    /**
     * All three colours share alpha 0x99 with one full channel, so a tint leaves the backdrop
     * partly visible while one channel clearly leads the mean colour, which test 6 reads through
     * leads.
     */
    private val red = Color(0x99FF0000)
    private val blue = Color(0x990000FF)
    private val green = Color(0x9900FF00)

    /** A press lights the material over 160 ms and grows it by a quarter, at once. */
    private val pressLit = createStyle {
        // The first tween is the spec for entering the pressed state and the second for leaving
        // it, as InteractionRulesTest checks. At 16.7 ms a frame the 160 ms rise spans about ten
        // frames, so test 7's sample after three frames falls mid-rise and the one after thirty
        // more is settled.
        pressedInteraction = GlassInteractionResponse(
            lightingIntensity = GlassResponseValue(1f, tween(160, easing = LinearEasing), tween(160, easing = LinearEasing)),
            scaleX = GlassResponseValue(1.25f),
            scaleY = GlassResponseValue(1.25f),
        )
    }

    /**
     * The element covers x 40..119 and y 20..99. Row 60 and columns 60..100 lie inside it, rows 10
     * and 110 and columns up to 35 and from 124 lie at least 4 px outside, and (41, 21) is the
     * top-left corner pixel of the box.
     */
    @Test
    fun `1 glass over content blurs and lifts the backdrop inside its shape only`() = JobScene { input ->
        Box(Modifier.offset(40.dp, 20.dp).size(80.dp).glassSharedElement(input))
    }.use { scene ->
        val pixels = scene.frames()
        scene.save("1")
        // Inside, the full-contrast stripes (0 and 255) are blurred to a bright, low-contrast grey.
        assertTrue(pixels.spread(60, 60..100) < 100, "not blurred: ${pixels.spread(60, 60..100)}")
        assertTrue(pixels.mean(60, 60..100)[0] > 150.0, "not lit: ${pixels.mean(60, 60..100)[0]}")
        // Outside the shape, and in the corner the rounding leaves out, the stripes stand as drawn.
        assertTrue((0..239).all { pixels.showsBackdrop(it, 10) && pixels.showsBackdrop(it, 110) })
        assertTrue((0..35).all { pixels.showsBackdrop(it, 60) } && (124..239).all { pixels.showsBackdrop(it, 60) })
        assertTrue(pixels.showsBackdrop(41, 21))
    }

    @Test
    fun `2 without a backdrop the fallback drawer paints the tint inside the shape`() {
        // The RecordingFactory keeps each renderer the modifier asks for, so the test can check
        // which kind of drawer the static host led to.
        val factory = RecordingFactory()
        JobScene { _ ->
            Box(Modifier.offset(40.dp, 20.dp).size(80.dp).glassThrough(factory, GlassInputHost.Static, createStyle { tint = red }))
        }.use { scene ->
            val pixels = scene.frames(5)
            scene.save("2")
            // single() also fails if more than one renderer was made over the five frames.
            assertTrue(factory.layers.single().renderer is GlassDrawer)
            // Black (x 56..59) and white (x 60..63) stripes both get the red wash, unblurred.
            val dark = pixels.channels(57, 60)
            val light = pixels.channels(61, 60)
            assertTrue(dark[0] - dark[2] > 80 && light[0] - light[2] > 80, "no tint: ${dark.toList()} ${light.toList()}")
            // If the fallback blurred, the two samples would meet in the middle; a red gap over 60
            // shows the stripes still differ under the tint.
            assertTrue(light[0] - dark[0] > 60, "fallback blurred the stripes: ${dark.toList()} ${light.toList()}")
            assertTrue(pixels.showsBackdrop(41, 21) && (0..239).all { pixels.showsBackdrop(it, 110) })
        }
    }

    @Test
    fun `3 elements closer than the merge distance are drawn as one surface`() {
        // The value is read inside the content, so assigning it before the next frames call moves
        // the second element: with 6 it starts at x 106, leaving columns 100..105 between the
        // boxes.
        var gap by mutableStateOf(6)
        JobScene { input ->
            Box(Modifier.fillMaxSize().glassContainer(mergeDistance = 16.dp)) {
                Box(Modifier.offset(20.dp, 20.dp).size(80.dp).glassSharedElement(input))
                Box(Modifier.offset((100 + gap).dp, 20.dp).size(80.dp).glassSharedElement(input))
            }
        }.use { scene ->
            var pixels = scene.frames()
            scene.save("3-near")
            // The liquid neck of the merged surface covers the 6 px gap at mid height.
            assertTrue((100..105).none { pixels.showsBackdrop(it, 60) }, "gap not covered")
            // At 30 the second box starts at x 130, so the gap is columns 100..129, wider than the
            // 16 px merge distance.
            gap = 30
            pixels = scene.frames()
            scene.save("3-far")
            assertTrue((100..129).all { pixels.showsBackdrop(it, 60) }, "separate elements joined")
        }
    }

    @Test
    fun `4 elements sharing a group key fuse into one shape`() = JobScene { input ->
        Box(Modifier.fillMaxSize().glassContainer()) {
            // The boxes span x 20..99 and 140..219, so the columns between them are 100..139.
            Box(Modifier.offset(20.dp, 20.dp).size(80.dp).glassSharedElement(input, groupKey = "bar"))
            Box(Modifier.offset(140.dp, 20.dp).size(80.dp).glassSharedElement(input, groupKey = "bar"))
        }
    }.use { scene ->
        val pixels = scene.frames()
        scene.save("4")
        // 40 px apart, far beyond the merge distance, yet the gap is glass from top to bottom.
        for (y in 30..90 step 10) assertTrue((100..139).none { pixels.showsBackdrop(it, y) }, "gap open at y $y")
    }

    @Test
    fun `5 a removed element leaves a ghost that goes, None comes and goes at once, Materialize fades in`() {
        // Both states are read in the content. The phase is always changed while the element is
        // hidden, so it applies when the element is added again.
        var phase by mutableStateOf(MemberPhase.MatchedGeometry)
        var shown by mutableStateOf(true)
        JobScene { input ->
            Box(Modifier.fillMaxSize().glassContainer()) {
                Box(Modifier.offset(20.dp, 20.dp).size(80.dp).glassSharedElement(input))
                // The second box spans x 106..185; columns 150..160, the eleven that covered
                // counts, lie well inside it.
                if (shown) Box(Modifier.offset(106.dp, 20.dp).size(80.dp).glassSharedElement(input, memberPhase = phase))
            }
        }.use { scene ->
            // Columns inside the second element only.
            fun covered(frames: Int) = scene.frames(frames).let { p -> (150..160).count { !p.showsBackdrop(it, 60) } }
            // After a full second of frames all eleven columns are glass.
            assertEquals(11, covered(60))
            shown = false
            // One frame after removal, a MatchedGeometry member still draws something in those
            // columns.
            assertTrue(covered(1) > 0, "removed element left no ghost")
            assertEquals(0, covered(60), "ghost stayed")
            // With None, adding or removing the element shows in the very next frame: all eleven
            // columns, then none.
            phase = MemberPhase.None
            shown = true
            assertEquals(11, covered(1), "None did not appear at once")
            shown = false
            assertEquals(0, covered(1), "None did not go at once")
            phase = MemberPhase.Materialize
            shown = true
            // Four frames in, a materializing element still lets more stripe contrast through than
            // the blurred glass it settles into.
            val appearing = scene.frames(4).spread(60, 150..160)
            val settled = scene.frames(60).spread(60, 150..160)
            assertTrue(appearing > settled + 40, "no materialize: $appearing then $settled")
        }
    }

    @OptIn(InternalComposeUiApi::class)
    @Test
    fun `6 styles, presets, theme and the local style reach the pixels`() {
        val redStyle = createStyle { tint = red }
        // By index: default, a createStyle tint, two styles joined by +, the same via configure,
        // the Clear variant, tintedStyle, default under the dark theme, default under a green
        // local style, and the red style under that same local style.
        val styles = listOf(
            GlassStyle.DEFAULT, redStyle, redStyle + createStyle { tint = blue }, redStyle.configure { tint = blue },
            GlassVariant.Clear, GlassStyle.tintedStyle, GlassStyle.DEFAULT, GlassStyle.DEFAULT, redStyle,
        )
        // Elements 40 px apart (a whole number of stripe pairs) see the same backdrop.
        JobScene(width = 360, height = 40) { input ->
            styles.forEachIndexed { i, style ->
                val element = @Composable {
                    // Element i spans x 4 + 40i .. 31 + 40i over rows 6..33; the columns read
                    // later, 14 + 40i .. 21 + 40i, are its middle eight.
                    Box(Modifier.offset((4 + 40 * i).dp, 6.dp).size(28.dp).glassSharedElement(input, style))
                }
                when (i) {
                    6 -> CompositionLocalProvider(LocalSystemTheme provides SystemTheme.Dark, content = element)
                    // Index 7 has only DEFAULT and index 8 has redStyle, so the pair shows whether
                    // the local style yields to an element's own style.
                    7, 8 -> CompositionLocalProvider(styleRegistry provides createStyle { tint = green }, content = element)
                    else -> element()
                }
            }
        }.use { scene ->
            val pixels = scene.frames(10)
            scene.save("6")
            val means = styles.indices.map { pixels.mean(20, (14 + 40 * it)..(21 + 40 * it)) }
            // Destructuring reads only the first five means; drop(5) gives the other four.
            val (plain, r, plus, configured, clear) = means
            val (tinted, dark, local, localUnderRed) = means.drop(5)
            // Channel c leads when it beats every other channel by more than 40; for example a
            // mean of (180, 60, 60) leads in red.
            fun DoubleArray.leads(c: Int) = indices.all { it == c || this[c] > this[it] + 40 }
            assertTrue(r.leads(0), "createStyle tint lost: ${r.toList()}")
            assertTrue(plus.leads(2), "+ did not let the right style win: ${plus.toList()}")
            // configure with blue on redStyle must give the same colour as redStyle + a blue
            // style, within 2 per channel.
            assertTrue(configured.indices.all { abs(configured[it] - plus[it]) < 2 }, "configure differs from +: ${configured.toList()} ${plus.toList()}")
            assertTrue(local.leads(1), "local style lost: ${local.toList()}")
            assertTrue(localUnderRed.leads(0), "local style beat the element's: ${localUnderRed.toList()}")
            for ((name, other) in listOf("Clear" to clear, "tintedStyle" to tinted, "dark theme" to dark)) {
                // Only red is compared, with a margin of 8, since these three are checked just for
                // being unlike the default.
                assertTrue(abs(other[0] - plain[0]) > 8, "$name looks like the default: ${other.toList()} ${plain.toList()}")
            }
        }
    }

    @Test
    fun `7 a press through the interaction source and on the element animates the material`() {
        val source = MutableInteractionSource()
        JobScene { input ->
            Box(
                Modifier.offset(40.dp, 20.dp).size(80.dp)
                    .glassSharedElement(input, pressLit, interactionSource = source, anchorMode = AnchorMode.Center),
            )
        }.use { scene ->
            val rest = scene.frames().mean(60, 76..83)[0]
            // (40, 40) is the centre of the 80 px box, and columns 76..83 straddle the scene's
            // centre column x 80.
            val press = PressInteraction.Press(Offset(40f, 40f))
            source.tryEmit(press)
            val rising = scene.frames(3).mean(60, 76..83)[0]
            val lit = scene.frames(30).mean(60, 76..83)[0]
            // Each step must add more than 2 to the mean red, so the order must be rest below
            // rising below lit.
            assertTrue(rest + 2 < rising && rising + 2 < lit, "lighting did not animate: $rest, $rising, $lit")
            source.tryEmit(PressInteraction.Release(press))
            // Thirty frames, about 500 ms, outlast the 160 ms fall, so the next frame should match
            // rest within 1.
            scene.frames(30)
            assertEquals(rest, scene.frames(1).mean(60, 76..83)[0], 1.0, "release did not return to rest")
            // A pointer press on the element's right side lights that side more than the left.
            val before = scene.frames(1)
            // The Move puts the pointer over the element at (100, 60), 20 px right of its centre,
            // before the button goes down.
            scene.pointer(PointerEventType.Move, 100f, 60f)
            scene.pointer(PointerEventType.Press, 100f, 60f, pressed = true)
            val pressed = scene.frames(30)
            scene.save("7")
            // Columns 104..111 and 48..55 sit 24..31 px right and left of the centre. Each side is
            // measured against its own value before the press, so the stripes under it cancel out.
            val right = pressed.mean(60, 104..111)[0] - before.mean(60, 104..111)[0]
            val left = pressed.mean(60, 48..55)[0] - before.mean(60, 48..55)[0]
            assertTrue(right > left + 8, "light not at the pointer: right +$right, left +$left")
            // Scaled by 1.25 about its centre (AnchorMode.Center), the glass reaches 10 px past both sides.
            assertTrue(!pressed.showsBackdrop(34, 60) && !pressed.showsBackdrop(125, 60), "the material did not scale")
        }
    }

    @Test
    fun `8 reduced motion snaps an element and springs a container, System follows the MotionDurationScale`() {
        // Share of the way to its end each surface is one frame after the change: lighting of a
        // pressed Reduced and System element, and the reveal of elements added to a Reduced and a
        // System container; then how far the Reduced container's element got against the System one's.
        fun shares(scale: Float): List<Double> {
            // One source serves both elements, so a single press reaches the Reduced and the
            // System one together.
            val source = MutableInteractionSource()
            var shown by mutableStateOf(false)
            // This scale is added to the scene's coroutine context; at 0, resolveMotionFlags
            // treats System as reduced.
            val context = object : MotionDurationScale { override val scaleFactor = scale }
            return JobScene(height = 100, context = context) { input ->
                for ((i, preference) in listOf(MotionPreference.Reduced, MotionPreference.System).withIndex()) {
                    // The elements sit at x 8..47 and 64..103 over rows 8..47, so their centres
                    // are x 28 and 84 on row 28.
                    Box(Modifier.offset((8 + 56 * i).dp, 8.dp).size(40.dp).glassSharedElement(input, pressLit, interactionSource = source, motionPreference = preference))
                    Box(Modifier.offset((120 + 56 * i).dp, 8.dp).size(40.dp).glassContainer(motionPreference = preference)) {
                        // The containers span x 120..159 and 176..215; one flag adds a Materialize
                        // member to both at once.
                        if (shown) Box(Modifier.size(40.dp).glassSharedElement(input, memberPhase = MemberPhase.Materialize))
                    }
                }
            }.use { scene ->
                val columns = listOf(24..31, 80..87, 136..143, 192..199)
                // Columns 24..31, 80..87, 136..143 and 192..199 are the middle eight of each of
                // the four surfaces.
                val before = scene.frames().let { p -> columns.map { p.mean(28, it)[0] } }
                source.tryEmit(PressInteraction.Press(Offset(20f, 20f)))
                shown = true
                val next = scene.frames(1).let { p -> columns.map { p.mean(28, it)[0] } }
                val end = scene.frames(60).let { p -> columns.map { p.mean(28, it)[0] } }
                // Share = (next - before) / (end - before): 1 means the surface arrived in one
                // frame, near 0 means it has barely begun. A column that never changes gives 0.0 /
                // 0.0, which is NaN, and fails every comparison. The fifth value divides the
                // Reduced container's whole change by the System container's.
                columns.indices.map { (next[it] - before[it]) / (end[it] - before[it]) } + (end[2] - before[2]) / (end[3] - before[3])
            }
        }
        // Four names take the first four shares; the fifth value is read only at scale 0.
        val (reduced, system, reducedContainer, systemContainer) = shares(1f)
        assertTrue(reduced > 0.95, "Reduced element animated: $reduced")
        assertTrue(system < 0.5, "System element snapped at scale 1: $system")
        assertTrue(systemContainer < 0.5, "System container snapped at scale 1: $systemContainer")
        // At scale 0 the Reduced element's share is skipped, since it is already checked at scale
        // 1.
        val (_, systemAtZero, reducedContainerAtZero, systemContainerAtZero, arrivedAtZero) = shares(0f)
        assertTrue(systemAtZero > 0.95, "System element animated at scale 0: $systemAtZero")
        assertTrue(systemContainerAtZero > 0.95, "System container animated at scale 0: $systemContainerAtZero")
        // A Reduced container runs its own unscaled spring, whatever the scale: on its way after one frame, there at the end.
        assertTrue(reducedContainer < 0.5 && reducedContainerAtZero < 0.5, "Reduced container snapped: $reducedContainer, $reducedContainerAtZero")
        // A ratio near 1 means the Reduced container's element ends where the System container's
        // element does, though the System one snapped.
        assertTrue(arrivedAtZero in 0.95..1.05, "Reduced container's element did not arrive at scale 0: $arrivedAtZero")
    }

    @Test
    fun `9 reduced transparency gives an opaque fallback colour, increased contrast a stronger edge`() {
        // The three settings are plain, reduced transparency with its own fallback colour, and
        // increased contrast, one element each.
        val settings = listOf(
            GlassAccessibilitySettings(),
            GlassAccessibilitySettings(reduceTransparency = true, reducedTransparencyFallbackColor = Color(0xFF3366CC)),
            GlassAccessibilitySettings(increaseContrast = true),
        )
        JobScene { input ->
            settings.forEachIndexed { i, it ->
                CompositionLocalProvider(settingsStore provides it) {
                    // Element i spans x 8 + 80i .. 71 + 80i and rows 20..83. Row 52 is its middle,
                    // and columns 96..112 lie inside the second element.
                    Box(Modifier.offset((8 + 80 * i).dp, 20.dp).size(64.dp).glassSharedElement(input))
                }
            }
        }.use { scene ->
            val pixels = scene.frames(10)
            scene.save("9")
            val fallback = pixels.mean(52, 96..112)
            // A red spread under 8 means the stripes no longer show, not even blurred.
            assertTrue(pixels.spread(52, 96..112) < 8, "stripes show through reduced transparency")
            assertTrue(fallback[2] - fallback[0] > 80, "no fallback colour: ${fallback.toList()}")
            // The left rim, 1..3 px inside the edge, is darker with increased contrast.
            val plainRim = pixels.mean(52, 9..11)[0]
            val contrastRim = pixels.mean(52, 169..171)[0]
            assertTrue(contrastRim < plainRim - 8, "edge not strengthened: $contrastRim vs $plainRim")
        }
    }

    @Test
    fun `10 a lower performance mode renders at a lower refraction scale`() {
        val factory = RecordingFactory()
        JobScene { input ->
            Box(Modifier.offset(8.dp, 20.dp).size(80.dp).glassThrough(factory, input, performanceMode = PerformanceMode.Scaled(1f)))
            Box(Modifier.offset(128.dp, 20.dp).size(80.dp).glassThrough(factory, input, performanceMode = PerformanceMode.Scaled(0f)))
        }.use { scene ->
            val pixels = scene.frames(5)
            scene.save("10")
            // The pairing assumes the factory made the renderers in the order of the Boxes; the
            // cast fails if a layer holds another kind of RefractionResult.
            val (full, low) = factory.layers.map { (it.refractionResult as RefractionResult.Runtime).scaleFactor }
            assertEquals(1f, full)
            // Scaled(0f) gives 0.5, not 0, so the lowest mode still renders at half scale.
            assertEquals(0.5f, low)
            // The same backdrop (120 px apart) renders differently at half scale.
            val differing = (12..84).count { x -> !pixels.channels(x, 60).contentEquals(pixels.channels(x + 120, 60)) }
            // More than 20 of the 73 compared columns must differ in red, green or blue.
            assertTrue(differing > 20, "half scale looks the same: $differing")
        }
    }

    @Test
    fun `11 a progressive blur varies the blur across a merged surface and reaches the element's edges`() {
        // The hard stop at 0.5 makes the mask clear on the left half and full on the right half of
        // whatever surface it spans.
        val rightHalfBlurred = createStyle {
            optics = GlassOptics(
                depth = SizeSpec.Fixed(1f),
                progressive = GlassProgressiveBlur(Brush.horizontalGradient(0.5f to Color.Transparent, 0.5f to Color.Black)),
            )
        }
        // Without refraction detail (which crisps the refracted edge band whether or not the blur
        // is progressive), a full mask blurs like the uniform blur and a vertical gradient grows
        // the blur from top to bottom.
        val masks = listOf(null, SolidColor(Color.Black), Brush.verticalGradient(listOf(Color.Transparent, Color.Black)))
        // The second row of boxes runs to y 199, so the scene is made 208 tall.
        JobScene(height = 208) { input ->
            Box(Modifier.fillMaxSize().glassContainer()) {
                // Sharing groupKey 1 fuses x 20..99 and 140..219 into one surface, whose midpoint,
                // x 120, falls in the gap.
                Box(Modifier.offset(20.dp, 20.dp).size(80.dp).glassSharedElement(input, rightHalfBlurred, groupKey = 1))
                Box(Modifier.offset(140.dp, 20.dp).size(80.dp).glassSharedElement(input, rightHalfBlurred, groupKey = 1))
            }
            masks.forEachIndexed { i, mask ->
                val optics = GlassOptics(depth = SizeSpec.Fixed(1f), refractionDetailIntensity = 0f, progressive = mask?.let { GlassProgressiveBlur(it) })
                // Mask element i spans x 8 + 80i .. 71 + 80i and rows 120..199; the three are
                // uniform, full mask and vertical gradient.
                Box(Modifier.offset((8 + 80 * i).dp, 120.dp).size(64.dp, 80.dp).glassSharedElement(input, createStyle { this.optics = optics }))
            }
        }.use { scene ->
            val pixels = scene.frames()
            scene.save("11")
            // The mask spans the fused surface (20..220): its left element sharp, its right one blurred.
            assertTrue(pixels.spread(60, 50..70) > 100, "left blurred: ${pixels.spread(60, 50..70)}")
            // Columns 50..70 lie left of the mask's stop and 170..190 lie right of it.
            assertTrue(pixels.spread(60, 170..190) < 24, "right not blurred: ${pixels.spread(60, 170..190)}")
            // Full mask against uniform blur, every pixel of the element's box, edges included.
            for (x in 8..71) for (y in 120..199) {
                // Pixels 80 px apart, ten stripe pairs, share a backdrop, so the uniform and
                // full-mask boxes compare pixel for pixel; diff is the largest channel difference.
                val diff = (0..2).maxOf { abs(pixels.channels(x, y)[it] - pixels.channels(x + 80, y)[it]) }
                assertTrue(diff <= 2, "full mask differs from the uniform blur at ($x, $y) by $diff")
            }
            // Columns 16..63 are inside the uniform box, and rows 124..196 keep 4 px from its top
            // and 3 px from its bottom.
            assertTrue((124..196).all { pixels.spread(it, 16..63) < 24 }, "the uniform blur leaves a row sharp")
            val (top, bottom) = listOf(124, 184).map { pixels.spread(it, 176..223) }
            // The gradient box, read at columns 176..223, keeps its stripes near the top. At row
            // 184 it blurs at least as much as the uniform box on the same row, give or take 2.
            assertTrue(top > 60 && bottom <= pixels.spread(184, 16..63) + 2, "gradient blur: top $top, bottom $bottom")
        }
    }

    @Test
    fun `12 the shape helpers' clamped corner radii are the ones the glass is cut by`() {
        val shape = RoundedCornerShape(60.dp)
        // 60 px corners on an 80 px element clamp to 40 px: the element is a circle.
        val radii = shape.toRoundedRect(Size(80f, 80f), Density(1f), LayoutDirection.Ltr)
        // Each corner is cut to half the shorter side, 80 / 2 = 40, so all four radii match.
        assertEquals(CornerRadii(40f, 40f, 40f, 40f), radii)
        // The expected outline is built from the same radii, so the pixel check compares the glass
        // with the helper's result.
        val outline = radii.toRoundRect(Size(80f, 80f))
        JobScene { input ->
            Box(Modifier.offset(40.dp, 20.dp).size(80.dp).glassSharedElement(input, createStyle { this.shape = shape }))
        }.use { scene ->
            val pixels = scene.frames(5)
            scene.save("12")
            // Points at least 4 px from the outline: three corners outside it, three inside.
            for ((x, y) in listOf(8 to 8, 74 to 8, 6 to 70, 40 to 4, 4 to 40, 41 to 40)) {
                // (8, 8) lies 45.3 px from the centre (40, 40), 5.3 px past the 40 px radius,
                // while (40, 4) lies 36 px from it, 4 px inside.
                val inside = outline.contains(Offset(x.toFloat(), y.toFloat()))
                // The element sits at (40, 20), so adding that offset maps an outline point to the
                // scene.
                assertEquals(inside, !pixels.showsBackdrop(40 + x, 20 + y), "glass at ($x, $y) does not follow the outline")
            }
        }
    }

    @Test
    fun `13 an own renderer factory draws the element`() {
        // update appends each configuration it receives, so the last entry is the latest
        // configuration.
        val configurations = mutableListOf<GlassNodeConfiguration>()
        val factory = object : RendererFactory<GlassNodeConfiguration> {
            override fun createRenderer(): Renderer<GlassNodeConfiguration> = object : Renderer<GlassNodeConfiguration> {
                override fun update(configuration: GlassNodeConfiguration) {
                    configurations += configuration
                }

                // This fills the whole node with opaque magenta, so any pixel of the box is
                // exactly 255, 0, 255.
                override fun draw(scope: DrawScope, node: GlassNode) = scope.drawRect(Color.Magenta)
            }
        }
        val style = createStyle { tint = red }
        JobScene { input -> Box(Modifier.offset(40.dp, 20.dp).size(80.dp).glassThrough(factory, input, style)) }.use { scene ->
            val pixels = scene.frames(3)
            // assertSame checks identity: the renderer must hold the very style object that was
            // passed.
            assertSame(style, configurations.last().style)
            assertEquals(listOf(255, 0, 255), pixels.channels(80, 60).toList())
            // x 39 and 120 are the first columns left and right of the box, which the renderer
            // leaves untouched.
            assertTrue(pixels.showsBackdrop(39, 60) && pixels.showsBackdrop(120, 60))
        }
    }

    @Test
    fun `14 a disabled element keeps its glass but merges with no enabled one and ignores input`() {
        val source = MutableInteractionSource()
        JobScene { input ->
            Box(Modifier.fillMaxSize().glassContainer()) {
                Box(Modifier.offset(20.dp, 20.dp).size(80.dp).glassSharedElement(input))
                // The disabled element takes the place of test 3's second element, x 106..185, 6
                // px from the first.
                Box(Modifier.offset(106.dp, 20.dp).size(80.dp).glassSharedElement(input, pressLit, enabled = false, interactionSource = source))
            }
        }.use { scene ->
            val rest = scene.frames()
            // The gap that job 3 shows merged stays open: the merge keys differ in their enabled flag.
            assertTrue((100..105).all { rest.showsBackdrop(it, 60) }, "disabled element merged")
            // The disabled element still blurs: its red spread on row 60 stays under 100.
            assertTrue(rest.spread(60, 130..170) < 100, "disabled element lost its glass")
            // Both ways of pressing are tried: through the source, and by pointer at the element's
            // centre (146, 60).
            source.tryEmit(PressInteraction.Press(Offset(40f, 40f)))
            scene.pointer(PointerEventType.Move, 146f, 60f)
            scene.pointer(PointerEventType.Press, 146f, 60f, pressed = true)
            val pressed = scene.frames(30)
            scene.save("14")
            // Row 60 across the whole disabled element must be pixel-identical before and after
            // thirty frames of pressing.
            assertTrue((106..185).all { rest.channels(it, 60).contentEquals(pressed.channels(it, 60)) }, "disabled element reacted")
        }
    }
}
