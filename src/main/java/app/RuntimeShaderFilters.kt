package app

import org.jetbrains.skia.ImageFilter
import org.jetbrains.skia.RuntimeEffect
import org.jetbrains.skia.RuntimeShaderBuilder

/** Compiles SkSL programs and wraps them for the glass stages. */
internal object RuntimeShaderFilters {
    /** Compiles a `half4 main(float2 coord)` program; an SkSL error throws a RuntimeException. */
    fun compileEffect(source: String): RuntimeEffect = RuntimeEffect.makeForShader(source)

    /** A filter brush over [effect] whose children [names] are fed by [inputs] (null = the source). */
    fun createShaderBrush(
        effect: RuntimeEffect,
        names: Array<String>,
        inputs: Array<out ImageFilter?>,
    ): GlassBrush = GlassBrush(effect, names, inputs)

    /** The uniform writer of a shader builder (for programs drawn as brushes, not filters). */
    fun uniformsOf(builder: RuntimeShaderBuilder): ShaderBuilder = ShaderBuilder(builder)
}
