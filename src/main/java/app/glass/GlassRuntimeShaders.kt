/*
 * Builds Skia runtime effects for the glass rim and the merged-field mask, wraps them as the brush
 * and measurer types, and blends two image filters by a progress value. Each RuntimeEffect is
 * compiled once, on first use through lazySafe, and every later call shares it. The factories
 * return null when no effect is available or when construction throws a RuntimeException.
 * isEnabled is a plain mutable flag that is read as the single-pass switch.
 */
package app.glass

import androidx.compose.ui.graphics.drawscope.DrawScope
import org.jetbrains.skia.ImageFilter
import org.jetbrains.skia.RuntimeEffect

internal fun combineFilters(
    first: ImageFilter?,
    second: ImageFilter?,
    blend: Float,
): ImageFilter? = when {
    // second is the blurred input: at full blend it replaces first, at none first passes through.
    second == null || blend <= 0f -> first
    // A blend of 1 or more returns second directly and skips the arithmetic pass. Below, blend
    // 0.25 gives 0.75 times first plus 0.25 times second.
    blend >= 1f -> second
    // first * (1 - blend) + second * blend.
    else -> ImageFilter.makeArithmetic(0f, blend, 1f - blend, 0f, true, first, second, null)
}

internal var isEnabled: Boolean = false

private val plainEffect by lazySafe { createPlainEffect() }

private val tintEffect by lazySafe { createTintEffect() }

private val fullEffect by lazySafe { createFullEffect() }

// Only RuntimeExceptions from creating the shader are swallowed; other throwables propagate.
internal fun createRenderShader(useTint: Boolean): RimEffectSourceProvider? =
    when (val effect = if (useTint) tintEffect else plainEffect) {
        // With no effect there is no shader, so callers must handle null.
        null -> null
        else -> runCatching { RuntimeBlurBrush(effect) }
            .onFailure { if (it !is RuntimeException) throw it }
            .getOrNull()
    }

/**
 * Ignores the scope, so every DrawScope counts as compatible.
 */
internal fun isCompatible(value: DrawScope): Boolean = true

/** [isCompatible] for the scope it is read in. */
internal val DrawScope.isCompatible: Boolean
    @JvmName("isCompatibleScope") get() = isCompatible(this)

internal fun createEffectFilter(): GlassMeasurer? =
    when (val effect = fullEffect) {
        // The same rule as createRenderShader applies: only a RuntimeException while building
        // turns into null.
        null -> null
        else -> runCatching { RuntimeBlurShader(effect) }
            .onFailure { if (it !is RuntimeException) throw it }
            .getOrNull()
    }

/**
 * The plain and tint effects differ only in the Boolean passed to shaderSource.
 */
private fun createPlainEffect(): RuntimeEffect = RuntimeEffect.makeForShader(GlassShaderSources.shaderSource(false))

private fun createTintEffect(): RuntimeEffect = RuntimeEffect.makeForShader(GlassShaderSources.shaderSource(true))

private fun createFullEffect(): RuntimeEffect = RuntimeEffect.makeForShader(GlassShaderSources.fullShaderSource())
