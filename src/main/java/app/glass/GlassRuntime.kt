package app.glass

import androidx.compose.ui.graphics.drawscope.DrawScope
import org.jetbrains.skia.ImageFilter

/** The runtime switches of GlassRuntimeShaders.kt under the names WrappedRenderer calls them by. */
internal object GlassRuntime {
    /** [isEnabled]: single-pass (lite) mode. */
    fun isSinglePass(): Boolean = isEnabled

    /** [combineFilters]: [input] and [blurred] mixed by [progress]. */
    fun mixFilters(input: ImageFilter?, blurred: ImageFilter?, progress: Float): ImageFilter? =
        combineFilters(input, blurred, progress)

    /** [createRenderShader]: the rim shader source; [merged] picks the merged-field variant. */
    fun createRimRenderer(merged: Boolean): RimEffectSourceProvider? = createRenderShader(merged)

    /** [isCompatible]: whether the rim shader can draw in [scope]. */
    fun useRimVariant(scope: DrawScope): Boolean = isCompatible(scope)

    /** [createEffectFilter]: the merged-field background mask shader factory. */
    fun createMaskShaderFactory(): GlassMeasurer? = createEffectFilter()
}
