/*
 * Builds a 640 by 360 headless Compose scene at density 1, so one dp is one pixel. Eighteen
 * coloured stripes are recorded as the backdrop of one GlassInputLayer, and a glass container on
 * top holds three glass elements that sample it. The scene is rendered at time zero and for sixty
 * more frames. The last image is then encoded as PNG and written to the output file, after its
 * folder is created.
 */
package app.glass.example

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.remember
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import app.GlassInputLayer
import app.glass.createStyle
import app.glass.glassContainer
import app.glass.glassSharedElement
import app.glassInput
import org.jetbrains.skia.EncodedImageFormat
import java.io.File

/**
 * Renders a scene headlessly and writes it as a PNG to the path given as the first argument:
 * coloured stripes behind a glass container with three glass elements, the left two close
 * enough to merge into one surface.
 */
fun main(args: Array<String>) {
    // Without an argument the image goes to target/glass-example.png, relative to the working
    // directory.
    val output = File(args.firstOrNull() ?: "target/glass-example.png")
    val scene = ImageComposeScene(width = 640, height = 360, density = Density(1f)) {
        // remember keeps one input layer across recompositions, because the stripes record into it
        // and every element samples that same instance.
        val input = remember { GlassInputLayer() }
        Box(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize().glassInput(input)) {
                val stripes = listOf(
                    Color(0xFFE53935), Color(0xFFFDD835), Color(0xFF43A047),
                    Color(0xFF1E88E5), Color(0xFF8E24AA), Color(0xFFFB8C00),
                )
                // Eighteen stripes of weight 1 in a 360-pixel column are 20 pixels each, and the
                // six colours repeat three times; for example, index 7 takes stripes[1].
                repeat(18) { index ->
                    Box(Modifier.fillMaxWidth().weight(1f).background(stripes[index % stripes.size]))
                }
            }
            Box(Modifier.fillMaxSize().glassContainer()) {
                Box(Modifier.offset(60.dp, 100.dp).size(160.dp).glassSharedElement(input))
                // The first element spans x 60 to 220 and this one starts at 226, a 6-dp gap that
                // lies inside the default 16-dp merge distance.
                Box(Modifier.offset(226.dp, 100.dp).size(160.dp).glassSharedElement(input))
                Box(
                    Modifier.offset(450.dp, 100.dp).size(150.dp).glassSharedElement(
                        input,
                        style = createStyle {
                            tint = Color(0x553949AB)
                            shape = RoundedCornerShape(40.dp)
                        },
                    ),
                )
            }
        }
    }
    // One second of frames lets the elements materialize and the container merge them.
    var image = scene.render(0L)
    // Times are in nanoseconds, so frame 60 is rendered at 60 x 16,666,667 = 1,000,000,020 ns,
    // just past one second.
    for (frame in 1..60) image = scene.render(frame * 16_666_667L)
    val png = checkNotNull(image.encodeToData(EncodedImageFormat.PNG)) { "PNG encoding failed" }
    output.absoluteFile.parentFile?.mkdirs()
    output.writeBytes(png.bytes)
    scene.close()
    println("Wrote ${output.absolutePath}")
}
