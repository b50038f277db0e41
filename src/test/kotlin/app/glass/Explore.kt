package app.glass

import org.jetbrains.skia.*
import java.io.File

fun zoom(name: String, factor: Int = 4) {
    val img = Image.makeFromEncoded(File("/tmp/glass-$name.png").readBytes())
    val surface = Surface.makeRasterN32Premul(img.width * factor, img.height * factor)
    surface.canvas.drawImageRect(img, Rect.makeWH(img.width.toFloat(), img.height.toFloat()), Rect.makeWH((img.width * factor).toFloat(), (img.height * factor).toFloat()), SamplingMode.DEFAULT, null, true)
    File("/tmp/zoom-$name.png").writeBytes(surface.makeImageSnapshot().encodeToData(EncodedImageFormat.PNG)!!.bytes)
}

fun Bitmap.dumpRow(y: Int, xs: IntProgression) = println("y=$y " + xs.joinToString(" ") { x -> channels(x, y).let { "${it[0]}/${it[1]}/${it[2]}" } })
