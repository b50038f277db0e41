package app.glass

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Shader
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asComposeShader
import androidx.compose.ui.graphics.colorspace.ColorSpaces
import app.GlassBlurProgress
import app.placementFor

/** The mask a progressive (masked) blur pass reads through its `mask` child shader. */
internal object MaskShaders {
    /**
     * The progressive blur's mask brush as a shader over the material, in the material's own
     * unscaled coordinates ([size] is the material size, the blur key's maskSize). The blur pass
     * maps a sample point to it as (coord - materialOrigin) * maskCoordinateScale; the mask's alpha
     * is the share of the blur radius applied there. Null when the brush gives no shader.
     */
    fun createShader(progressive: GlassBlurProgress, size: Size): Shader? =
        when (val brush = progressive.placementFor()) {
            is ShaderBrush -> brush.createShader(size)
            is SolidColor -> brush.value.convert(ColorSpaces.Srgb).let { color ->
                org.jetbrains.skia.Shader.makeColor(
                    org.jetbrains.skia.Color4f(color.red, color.green, color.blue, color.alpha),
                    org.jetbrains.skia.ColorSpace.sRGB,
                ).asComposeShader()
            }
            else -> null
        }
}
