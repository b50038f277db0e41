/*
 * Turns a rim-effect key into a shader brush: it writes the key into the uniforms of one reused
 * shader builder and makes a fresh shader, returning null on a RuntimeException.
 */
package app.glass

import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.asComposeShader
import androidx.compose.ui.graphics.Brush
import app.RuntimeShaderFilters
import org.jetbrains.skia.RuntimeEffect
import org.jetbrains.skia.RuntimeShaderBuilder

/** Builds the rim-effect source from [effect]; null when shader creation fails. */
internal class RuntimeBlurBrush(
    private val effect: RuntimeEffect,
) : RimEffectSourceProvider {

    /**
     * The builder and its uniforms are created once per instance and changed in place on every
     * call.
     */
    private val shader = RuntimeShaderBuilder(effect)
    private val uniforms = RuntimeShaderFilters.uniformsOf(shader)

    override fun resolveSource(
        key: GlassRimEffectKey,
    ): Brush? {
        uniforms.applySpecularParams(key)
        return try {
            ShaderBrush(shader.makeShader().asComposeShader())
        } catch (e: RuntimeException) {
            null
        }
    }
}
