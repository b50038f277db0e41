package app.glass

import androidx.compose.e.i.aD
import androidx.compose.e.i.i
import androidx.compose.e.i.j
import app.RuntimeShaderFilters
import org.jetbrains.skia.RuntimeEffect
import org.jetbrains.skia.RuntimeShaderBuilder

/** Builds the rim-effect source from [effect]; null when shader creation fails. */
internal class RuntimeBlurBrush(
    private val effect: RuntimeEffect,
) : RimEffectSourceProvider {

    /**
     * The builder and its uniforms are shared across every resolveSource call.
     */
    private val shader = RuntimeShaderBuilder(effect)
    private val uniforms = RuntimeShaderFilters.uniformsOf(shader)

    override fun resolveSource(
        key: GlassRimEffectKey,
    ): i? {
        applySpecularParams(uniforms, key, evaluatorSource = null)
        // A RuntimeException from shader creation or wrapping yields null.
        return try {
            j.a(aD.a(shader.makeShader()))
        } catch (e: RuntimeException) {
            null
        }
    }
}
