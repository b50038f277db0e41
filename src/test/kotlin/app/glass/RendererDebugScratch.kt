package app.glass

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.*
import androidx.compose.runtime.remember
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsContext
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalGraphicsContext
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import app.*

internal class StripesNode(override val graphicsContext: GraphicsContext, override val offset: Offset, override val layerSize: Size) : GlassNode {
    override val canCapture = true
    override val backgroundColor = Color.Transparent
    override fun draw(scope: DrawScope) {
        for (i in 0 until 100) scope.drawRect(if (i % 2 == 0) Color.Black else Color.White, Offset(i * 4f, 0f), Size(4f, 400f))
    }
    var version = 0L
    override fun historyChanged() = true
    override fun input(): InputSnapshot? = InputSnapshot(this, version)
}

internal fun realPrepared(): GlassPreparedRender {
    val layers = mutableListOf<GlassLayer>()
    val factory = object : RendererFactory<GlassNodeConfiguration> {
        override fun createRenderer(): Renderer<GlassNodeConfiguration> = GlassLayer().also { layers += it }
    }
    val scene = ImageComposeScene(width = 400, height = 400, density = Density(1f)) {
        val input = remember { GlassInputLayer() }
        Box(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxSize().glassInput(input)) { repeat(100) { index -> Box(Modifier.width(4.dp).fillMaxHeight().background(if (index % 2 == 0) Color.Black else Color.White)) } }
            Box(Modifier.offset(50.dp, 50.dp).size(300.dp).glassSharedElementInCluster(factory, input, createStyle { optics = GlassOptics(blurRadius = SizeSpec.Fixed(0.dp)) }, null, true, null, MaterialScope.MaterialOnly, AnchorMode.Pointer, MotionPreference.System, MemberPhase.None, null))
        }
    }
    for (frame in 0..3) scene.render(frame * 16_000_000L)
    val pr = layers.single().preparedRender!!
    scene.close()
    return pr
}

internal fun render(pr: GlassPreparedRender, singlePass: Boolean = false): org.jetbrains.skia.Image {
    isEnabled = singlePass
    val host = GlassLayer()
    GlassLayer::class.java.getDeclaredField("preparedRender").apply { isAccessible = true }.set(host, pr)
    GlassLayer::class.java.getDeclaredField("refractionResult").apply { isAccessible = true }.set(host, RefractionResult.Runtime(1f, pr.plan))
    val wr = WrappedRenderer(host, DirectShaderFactory)
    val scene = ImageComposeScene(width = 400, height = 400, density = Density(1f)) {
        val ctx = LocalGraphicsContext.current
        Box(Modifier.offset(50.dp, 50.dp).size(300.dp).drawWithContent {
            val node = StripesNode(ctx, Offset(50f, 50f), Size(300f, 300f))
            wr.prepare(this, node); wr.draw(this, node); wr.drawOverlay(this, node)
        })
    }
    var img = scene.render(0)
    for (frame in 1..3) img = scene.render(frame * 16_000_000L)
    val router = wr.javaClass.getDeclaredField("layers").apply { isAccessible = true }.get(wr) as GlassNodeRouter
    println("  state=${wr.javaClass.getDeclaredField("interactionState").apply { isAccessible = true }.get(wr)}")
    println("  layers optical=${router.interactionOpticalNode != null} detail=${router.interactionDetailNode != null} composite=${router.interactionCompositeNode != null} lighting=${router.interactionLightingNode != null} group=${router.tracker.layer != null}")
    scene.close()
    isEnabled = false
    return img
}

fun main() {
    val pr = realPrepared()
    val base = render(pr)
    val inter = pr.copy(
        interactionUniforms = GlassInteractionUniforms(Offset(200f, 100f), 12f, 1f, 1.6f, 0.2f),
        interactionTopology = GlassInteractionTopology(true, true, 2f),
        groupCompositeSize = androidx.compose.ui.unit.IntSize(300, 300),
    )
    val hov = render(inter)
    val single = render(inter, singlePass = true)
    fun bmp(i: org.jetbrains.skia.Image) = org.jetbrains.skia.Bitmap().also { it.allocN32Pixels(400, 400); i.readPixels(it, 0, 0) }
    val b0 = bmp(base); val b1 = bmp(hov); val b2 = bmp(single)
    var diff = 0; var where = Offset.Zero; var diffOutside = 0
    for (y in 0 until 400) for (x in 0 until 400) {
        val d = Math.abs(((b0.getColor(x,y) shr 16) and 255) - ((b1.getColor(x,y) shr 16) and 255))
        val inPatch = Math.hypot(x - 250.0, y - 150.0) < 14
        if (inPatch) { if (d > diff) { diff = d; where = Offset(x.toFloat(), y.toFloat()) } } else diffOutside = maxOf(diffOutside, d)
    }
    println("interaction diff inside patch $diff at $where, outside $diffOutside")
    var sx = 0.0; var sy = 0.0; var sw = 0.0
    for (y in 0 until 400) for (x in 0 until 400) { val d = Math.abs(((b0.getColor(x,y) shr 16) and 255) - ((b1.getColor(x,y) shr 16) and 255)).toDouble(); sx += d * x; sy += d * y; sw += d }
    println("centroid of change: ${sx / sw}, ${sy / sw}")
    var sx2 = 0.0; var sy2 = 0.0; var sw2 = 0.0
    for (y in 0 until 400) for (x in 0 until 400) { val d = Math.abs(((b0.getColor(x,y) shr 16) and 255) - ((b2.getColor(x,y) shr 16) and 255)).toDouble(); sx2 += d * x; sy2 += d * y; sw2 += d }
    println("single centroid of change: ${sx2 / sw2}, ${sy2 / sw2}")
    base.encodeToData(org.jetbrains.skia.EncodedImageFormat.PNG)!!.bytes.let { java.io.File("/tmp/r-base.png").writeBytes(it) }
    hov.encodeToData(org.jetbrains.skia.EncodedImageFormat.PNG)!!.bytes.let { java.io.File("/tmp/r-inter.png").writeBytes(it) }
    single.encodeToData(org.jetbrains.skia.EncodedImageFormat.PNG)!!.bytes.let { java.io.File("/tmp/r-inter-single.png").writeBytes(it) }
}
