/*
 * Writes named uniforms and child shaders into a Skia RuntimeShaderBuilder, turning Compose
 * colours and shaders into the values Skia takes.
 */
package app

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shader
import androidx.compose.ui.graphics.colorspace.ColorSpaces
import androidx.compose.ui.graphics.skiaShader
import org.jetbrains.skia.RuntimeShaderBuilder

/**
 * Writes the uniforms and child shaders of one Skia runtime effect by name (the glass code's
 * uniform writer; `app.glass.core.UniformBuilder` is the same type).
 *
 * Skia ignores a name the program does not declare, and a value of the wrong size, without a
 * word, so every name here must match the SkSL declaration exactly.
 */
class ShaderBuilder internal constructor(
    /** The Skia builder the values go to. */
    internal val builder: RuntimeShaderBuilder,
) {
    /** `uniform float name`. */
    fun setFloat(name: String, value: Float) {
        builder.uniform(name, value)
    }

    /** `uniform float2 name`. */
    fun setFloat2(name: String, x: Float, y: Float) {
        builder.uniform(name, x, y)
    }

    /** `uniform float4 name`. */
    fun setFloat4(name: String, x: Float, y: Float, z: Float, w: Float) {
        builder.uniform(name, x, y, z, w)
    }

    /** A float array uniform whose total size is `values.size` floats (16 for `float4 name[4]`). */
    fun setFloats(name: String, values: FloatArray) {
        builder.uniform(name, values)
    }

    /**
     * `layout(color) uniform half4 name`: the colour goes in as non-premultiplied sRGB red, green,
     * blue and alpha, which Skia turns into the working colour space.
     */
    fun setColor(name: String, color: Color) {
        // Converting first makes a colour from another space, such as Display P3, arrive as sRGB
        // components. Alpha stays unpremultiplied, so half-transparent red goes in as (1, 0, 0,
        // 0.5).
        val srgb = color.convert(ColorSpaces.Srgb)
        builder.uniform(name, srgb.red, srgb.green, srgb.blue, srgb.alpha)
    }

    /** `uniform shader name`: a child shader the program samples. */
    fun shader(name: String, shader: Shader) {
        builder.child(name, shader.skiaShader)
    }

    /** The same as [setFloat2], under the name RuntimeBlurShader calls. */
    fun uniform(name: String, x: Float, y: Float) = setFloat2(name, x, y)
}
