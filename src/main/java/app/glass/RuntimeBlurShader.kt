/*
 * Produces a measuring shader from a runtime effect: each call writes the packed material origin
 * and the merged field's uniforms into one reused builder and then makes a shader, returning null
 * on a RuntimeException.
 */
package app.glass

import androidx.compose.ui.graphics.asComposeShader
import androidx.compose.ui.graphics.Shader
import app.RuntimeShaderFilters
import org.jetbrains.skia.RuntimeEffect
import org.jetbrains.skia.RuntimeShaderBuilder

/**
 * Builds a shader from [effect] for a material origin and merged field;
 * yields null when the runtime effect fails to produce one.
 */
internal class RuntimeBlurShader(
    private val effect: RuntimeEffect,
) : GlassMeasurer {

    private val measuredShader = RuntimeShaderBuilder(effect)
    private val uniforms = RuntimeShaderFilters.uniformsOf(measuredShader)

    override fun measure(
        materialOriginUv: Long,
        mergedField: GlassMergedField,
    ): Shader? {
        // The Long holds two float bit patterns: the high 32 bits give the first component and the
        // low 32 bits the second.
        uniforms.uniform(
            "materialOrigin",
            Float.fromBits((materialOriginUv shr 32).toInt()),
            Float.fromBits(materialOriginUv.toInt()),
        )
        // Only the control profile is bound; the evaluator and the material profile are left
        // unbound.
        applyFieldUniforms(
            uniforms = uniforms,
            mergedField = mergedField,
            bindEvaluator = false,
            controlProfile = true,
            materialProfile = false,
            materialEvaluatorSource = null,
        )
        return try {
            measuredShader.makeShader().asComposeShader()
        } catch (e: RuntimeException) {
            null
        }
    }
}
